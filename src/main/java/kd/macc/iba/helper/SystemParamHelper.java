/*
 * The app's settings that the analysis reads.
 */
package kd.macc.iba.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamHelper {

    /** The message channels that are enabled (bos_msg_channel records with enable "1"), by number. */
    public static List<DynamicObject> getEnableMsgChannelList() {
        return QueryServiceHelper.query("bos_msg_channel", "id, number, name",
                new QFilter("enable", "=", "1").toArray(), "number");
    }
}
