package kd.macc.iba.faf.datasync;

import kd.bos.exception.ErrorCode;

/**
 * 取数执行
 */
public interface SyncDataExec {

    /**
     * 校验取数配置，成功时编码为 success
     */
    ErrorCode valid();

    /**
     * 校验并开始取数，成功时编码为 success
     */
    ErrorCode sync();
}
