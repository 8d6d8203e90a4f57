/*
 * Stand-in for the SDK's server-sent-event queue (kd.ai.httpsse.core.BlockingIterator): a producer
 * puts items and finishes; the reader's hasNext waits until an item is there or the queue is
 * finished.
 */
package kd.ai.httpsse.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingIterator<T> implements Iterator<T> {

    private static final Object END = new Object();

    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private Object next;
    private boolean ended;

    public void put(T item) {
        queue.add(item);
    }

    public void finish() {
        queue.add(END);
    }

    @Override
    public boolean hasNext() {
        if (next == null && !ended) {
            try {
                next = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            if (next == END) {
                next = null;
                ended = true;
            }
        }
        return next != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T item = (T) next;
        next = null;
        return item;
    }
}
