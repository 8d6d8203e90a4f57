/*
 * Stand-in for the platform's row source of a custom data set (kd.bos.algo.dataset.InnerRowIterator):
 * subclasses give _hasNext and _next.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

public abstract class InnerRowIterator implements Iterator<Row> {

    public abstract boolean _hasNext();

    public abstract Row _next();

    @Override
    public boolean hasNext() {
        return _hasNext();
    }

    @Override
    public Row next() {
        return _next();
    }
}
