/*
 * Prepares a full join of two Algo data sets. It holds the select lists for both sides and a
 * FAFJoinFunction built from the original metas. Right-side fields are renamed by position, so the
 * joined row has all left fields first and all right fields after, with no name clashes.
 * FAFAdapterAlgoFullJoinMapFunction then splits that row using the two field counts.
 */
package kd.macc.iba.faf.fas.index.func.algo;

import java.io.Serializable;

import kd.bos.algo.RowMeta;
import kd.macc.iba.faf.fas.index.func.FAFJoinFunction;

/**
 * 数据集（Algo）按分组字段全连接：连接结果先取左侧全部字段，再取右侧全部字段（改名以免重名），
 * 之后由 FAFAdapterAlgoFullJoinMapFunction 按 FAFJoinFunction 合并为一行。
 */
public class FAFAdapterAlgoFullJoin implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String RIGHT_ALIAS = "_right_";

    private final String[] leftSelect;
    private final String[] rightSelect;
    private final FAFJoinFunction joinFunction;

    public FAFAdapterAlgoFullJoin(RowMeta leftRowMeta, RowMeta rightRowMeta, String[] grouper) {
        this.leftSelect = leftRowMeta.getFieldNames();
        String[] rightNames = rightRowMeta.getFieldNames();
        this.rightSelect = new String[rightNames.length];
        for (int i = 0; i < rightNames.length; i++) {
            // For example, right fields [org, amt] are selected as "org as _right_0" and "amt as
            // _right_1".
            rightSelect[i] = rightNames[i] + " as " + RIGHT_ALIAS + i;
        }
        this.joinFunction = new FAFJoinFunction(leftRowMeta, rightRowMeta, grouper);
    }

    public String[] getLeftSelect() {
        return leftSelect;
    }

    public String[] getRightSelect() {
        return rightSelect;
    }

    public FAFJoinFunction getJoinFunction() {
        return joinFunction;
    }

    public int getLeftFieldCount() {
        return leftSelect.length;
    }

    public int getRightFieldCount() {
        return rightSelect.length;
    }
}
