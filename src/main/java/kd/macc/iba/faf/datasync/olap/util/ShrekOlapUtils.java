/*
 * Closes readers and connections without propagating failure: a null argument is ignored, and an
 * exception from close is logged rather than thrown.
 */
package kd.macc.iba.faf.datasync.olap.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 多维服务资源的关闭
 */
public class ShrekOlapUtils {

    private static final Log logger = LogFactory.getLog(ShrekOlapUtils.class);

    /**
     * 关闭读取器或连接；为空时不做什么，关闭失败只记日志
     */
    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            logger.error("faf olap close fail", e);
        }
    }
}
