/*
 * Builds keys and display names for voucher flex fields: addPrefix prepends "dim_", and
 * addNamePrefix prepends a label loaded through ResManager.
 */
package kd.macc.iba.faf.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务凭证：子分录辅助项字段以 "dim_" 加辅助项标识表示，名称加 "辅助项-" 前缀
 */
public class BizVoucherHelper {

    public static final String PREFIX = "dim_";

    public static String addPrefix(String flexfield) {
        return PREFIX + flexfield;
    }

    public static String addNamePrefix(String name) {
        return ResManager.loadKDString("辅助项-", "BizVoucherHelper_0", "macc-faf-business") + name;
    }
}
