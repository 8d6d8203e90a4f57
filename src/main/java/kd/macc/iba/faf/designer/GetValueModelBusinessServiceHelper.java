/*
 * Query helpers for get-value models: a filter for enabled models of one system or of any enabled
 * system, and a lookup of a model id by its table number.
 */
package kd.macc.iba.faf.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetValueModelBusinessServiceHelper {
    public static QFilter getAllModelQFilter(Object systemPkvalue) {
        QFilter filter;
        if (systemPkvalue != null) {
            filter = new QFilter("system", "=", systemPkvalue);
        } else {
            filter = new QFilter("system.enable", "=", "1");
        }
        filter.and("enable", "=", "1");
        return filter;
    }

    public static Long queryModelIdByTableNumber(String billFormId) {
        QFilter qFilter = new QFilter("tablenumber", "=", billFormId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("iba_getvaluemodel", "id", qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }else{
            // No matching iba_getvaluemodel row is treated as an error rather than a null result.
            throw new KDBizException(String.format(" %s not is getvalue model.", billFormId));
        }
    }
}
