/*
 * The table an index model's data lives in: the entity number is the app's "iba_" followed by the
 * number entered on the model, and the caption is the name entered there. Both are blank while
 * nothing is entered.
 */
package kd.macc.iba.faf.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class IndexModelCommonServiceHelper {

    public static String getTableNumberView(DynamicObject indexModel) {
        String tablenumber = indexModel.getString("tablenumber");
        return StringUtils.isBlank(tablenumber) ? "" : "iba_" + tablenumber.trim();
    }

    public static String getTableNameView(DynamicObject indexModel) {
        String tablename = indexModel.getString("tablename");
        return StringUtils.isBlank(tablename) ? "" : tablename.trim();
    }
}
