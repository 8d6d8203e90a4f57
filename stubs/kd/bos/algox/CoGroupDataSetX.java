/*
 * Stand-in for the platform's co-group of two job data sets (kd.bos.algox.CoGroupDataSetX): both
 * sides are grouped by the key pairs given through on; the function gets each key's rows of both
 * sides, keys taken in order of first appearance, left side first.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.RowOps;

public class CoGroupDataSetX extends DataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction func;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction func) {
        super(left.session, func.getResultRowMeta(), null);
        this.left = left;
        this.right = right;
        this.func = func;
    }

    /** Adds a key pair: rows group together when the left field equals the right field. */
    public CoGroupDataSetX on(String leftField, String rightField) {
        left.getRowMeta().getFieldIndex(leftField);
        right.getRowMeta().getFieldIndex(rightField);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    protected List<Object[]> produce() {
        if (leftKeys.isEmpty()) {
            throw new AlgoException("Co-group without on");
        }
        Map<List<Object>, List<Object[]>> l = RowOps.groups(left.rows(),
                RowOps.indexes(left.getRowMeta(), leftKeys.toArray(new String[0])));
        Map<List<Object>, List<Object[]>> r = RowOps.groups(right.rows(),
                RowOps.indexes(right.getRowMeta(), rightKeys.toArray(new String[0])));
        Set<List<Object>> keys = new LinkedHashSet<>(l.keySet());
        keys.addAll(r.keySet());
        List<Object[]> out = new ArrayList<>();
        for (List<Object> key : keys) {
            func.coGroup(wrap(l.get(key)), wrap(r.get(key)), row -> out.add(row.values()));
        }
        return out;
    }

    private static List<RowX> wrap(List<Object[]> rows) {
        List<RowX> list = new ArrayList<>();
        if (rows != null) {
            for (Object[] row : rows) {
                list.add(new RowX(row));
            }
        }
        return list;
    }
}
