/*
 * Collects split multidimensional queries and hands each out once, in the order added. The
 * position is never reset, so a finished iteration stays finished, though builders added later
 * still come out.
 */
package kd.macc.iba.faf.olap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 拆分后的多维查询，依次取出
 */
public class OlapMultipleSplitSQLBuilder implements Iterator<OlapSQLBuilder> {

    private final List<OlapSQLBuilder> builders = new ArrayList<>();

    private int pos = 0;

    public void add(OlapSQLBuilder builder) {
        builders.add(builder);
    }

    @Override
    public boolean hasNext() {
        return pos < builders.size();
    }

    @Override
    public OlapSQLBuilder next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Returns the current builder, then moves one step on.
        return builders.get(pos++);
    }
}
