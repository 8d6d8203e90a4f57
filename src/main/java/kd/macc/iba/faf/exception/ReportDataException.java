/*
 * Business exception for a failed grouping or negation of report data, carrying the cause.
 */
package kd.macc.iba.faf.exception;

import kd.bos.exception.KDBizException;

/**
 * 报表数据处理（分组汇总、取反）失败，带出原因
 */
public class ReportDataException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public ReportDataException(Throwable cause) {
        // String.valueOf turns a null message into the text "null", and initCause keeps the
        // original exception as the cause.
        super(String.valueOf(cause.getMessage()));
        initCause(cause);
    }
}
