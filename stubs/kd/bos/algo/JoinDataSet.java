/*
 * Stand-in for the platform's join of two data sets (kd.bos.algo.JoinDataSet): key pairs come from
 * on, the result fields from select; finish gives the joined data set. select(fields) reads fields
 * of either side (a name both sides have is the left one's); select(left, right) reads the left
 * expressions on the left row and the right ones on the right row. Without select the result has
 * the left fields, then the right fields whose names the left does not have.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.ListDataSet;
import kd.bos.algo.dataset.RowOps;
import kd.bos.algo.env.Environment;
import kd.bos.algo.expr.Expr;

public class JoinDataSet {

    private final Environment env;
    private final RowMeta leftMeta;
    private final List<Object[]> left;
    private final RowMeta rightMeta;
    private final List<Object[]> right;
    private final RowOps.JoinKind kind;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private List<Expr> select;
    private List<Expr> leftSelect;
    private List<Expr> rightSelect;

    /** Made by DataSet.join, leftJoin and fullJoin over the rows they read. */
    public JoinDataSet(Environment env, RowMeta leftMeta, List<Object[]> left, RowMeta rightMeta,
                       List<Object[]> right, RowOps.JoinKind kind) {
        this.env = env;
        this.leftMeta = leftMeta;
        this.left = left;
        this.rightMeta = rightMeta;
        this.right = right;
        this.kind = kind;
    }

    /** Adds a key pair: the left field must equal the right field. */
    public JoinDataSet on(String leftField, String rightField) {
        leftMeta.getFieldIndex(leftField);
        rightMeta.getFieldIndex(rightField);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] fields) {
        select = RowOps.exprs(RowOps.concatMeta(leftMeta, rightMeta), fields);
        leftSelect = null;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        select = null;
        leftSelect = RowOps.exprs(leftMeta, leftFields);
        rightSelect = RowOps.exprs(rightMeta, rightFields);
        return this;
    }

    public DataSet finish() {
        if (leftKeys.isEmpty()) {
            throw new AlgoException("Join without on");
        }
        String[] lk = leftKeys.toArray(new String[0]);
        String[] rk = rightKeys.toArray(new String[0]);
        List<Object[][]> pairs = RowOps.joinPairs(left, right, RowOps.indexes(leftMeta, lk),
                RowOps.indexes(rightMeta, rk), kind);
        if (select != null) {
            List<Object[]> joined = RowOps.concatRows(pairs, leftMeta, rightMeta);
            return new ListDataSet(env, Expr.toRowMeta(select), RowOps.project(joined, select), null);
        }
        if (leftSelect == null) {
            return new ListDataSet(env, RowOps.joinMeta(leftMeta, rightMeta),
                    RowOps.joinRows(pairs, leftMeta, rightMeta, lk, rk), null);
        }
        return new ListDataSet(env, RowOps.selectMeta(leftSelect, rightSelect),
                RowOps.joinRows(pairs, leftMeta, rightMeta, leftSelect, rightSelect), null);
    }
}
