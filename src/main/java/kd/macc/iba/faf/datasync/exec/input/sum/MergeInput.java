/*
 * Immutable, serializable pair of inputs for one summary merge: the detail data to be summed and
 * the summary data it may merge into, which share one field layout.
 */
package kd.macc.iba.faf.datasync.exec.input.sum;

import java.io.Serializable;

import kd.bos.algo.Input;

/**
 * 一次汇总合并的输入：待汇总的明细数据与可能合并到的汇总数据，字段布局相同
 */
public class MergeInput implements Serializable {

    private static final long serialVersionUID = -3075592519567305290L;

    private final Input detailInput;

    private final Input sumInput;

    public MergeInput(Input detailInput, Input sumInput) {
        this.detailInput = detailInput;
        this.sumInput = sumInput;
    }

    public Input getDetailInput() {
        return detailInput;
    }

    public Input getSumInput() {
        return sumInput;
    }
}
