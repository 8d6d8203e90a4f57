/*
 * Stand-in for the platform's join of two job data sets (kd.bos.algox.JoinDataSetX). Key pairs come
 * from on. As a data set it has the left fields, then the right fields whose names the left does not
 * have; withFunc makes each joined pair one row through a function instead.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.RowOps;

public class JoinDataSetX extends DataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final RowOps.JoinKind kind;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, RowOps.JoinKind kind) {
        super(left.session, RowOps.joinMeta(left.getRowMeta(), right.getRowMeta()), null);
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    /** Adds a key pair: the left field must equal the right field. */
    public JoinDataSetX on(String leftField, String rightField) {
        left.getRowMeta().getFieldIndex(leftField);
        right.getRowMeta().getFieldIndex(rightField);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    private List<Object[][]> pairs() {
        if (leftKeys.isEmpty()) {
            throw new AlgoException("Join without on");
        }
        return RowOps.joinPairs(left.rows(), right.rows(),
                RowOps.indexes(left.getRowMeta(), leftKeys.toArray(new String[0])),
                RowOps.indexes(right.getRowMeta(), rightKeys.toArray(new String[0])), kind);
    }

    @Override
    protected List<Object[]> produce() {
        return RowOps.joinRows(pairs(), left.getRowMeta(), right.getRowMeta(),
                leftKeys.toArray(new String[0]), rightKeys.toArray(new String[0]));
    }

    /** One row per joined pair, made by the function. */
    public DataSetX withFunc(JoinFunction func) {
        return derive(func.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[][] pair : pairs()) {
                RowX l = pair[0] == null ? null : new RowX(pair[0]);
                RowX r = pair[1] == null ? null : new RowX(pair[1]);
                out.add(func.join(l, r).values());
            }
            return out;
        });
    }
}
