/*
 * Holds only the summary-row value 1L; the detail value 0 has no constant here.
 */
package kd.macc.iba.faf.enums;

/**
 * 分析模型数据行的汇总状态（fcollectstatus）：汇总行为 1，明细行为 0
 */
public enum FAFCollectStatusEnum {
    /** 汇总行 */
    COLLECT(1L);

    private final long code;

    FAFCollectStatusEnum(long code) {
        this.code = code;
    }

    public long getLongCode() {
        return code;
    }
}
