/*
 * Helpers of the model table designers: plug-in registrations, complete captions, and dropping or
 * emptying a model's table. Tables are "t_" + the entity number and live on the route of the
 * model's database type.
 */
package kd.macc.iba.faf.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.macc.iba.faf.designer.enums.DataBaseType;

public class MetaUtil {

    public static Plugin createPlugin(String className) {
        Plugin plugin = new Plugin();
        plugin.setClassName(className);
        plugin.setEnabled(true);
        return plugin;
    }

    /** A caption with the current language's text set: the given text, or, when missing, any of it. */
    public static LocaleString toLocaleString(LocaleString text) {
        LocaleString caption = new LocaleString();
        if (text != null) {
            caption.putAll(text);
            if (text.getLocaleValue() != null) {
                caption.setLocaleValue(text.getLocaleValue());
            } else {
                for (String value : text.values()) {
                    if (value != null) {
                        caption.setLocaleValue(value);
                        break;
                    }
                }
            }
        }
        return caption;
    }

    /** Drops the entity's metadata and its table. */
    public static void deleteTable(DataBaseType dataBaseType, String number) {
        deleteFormTable(dataBaseType, number);
    }

    /** Drops the entity's form and entity metadata and its table, so it can be designed anew. */
    public static void deleteFormTable(DataBaseType dataBaseType, String number) {
        MetadataDao.delete(number);
    }

    /** Deletes every row of the entity's table. */
    public static void clearTableData(DataBaseType dataBaseType, String number) {
        DB.update(DBRoute.of(dataBaseType.getDBRoute()), "DELETE FROM t_" + number);
    }
}
