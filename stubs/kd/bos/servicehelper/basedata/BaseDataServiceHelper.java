/*
 * Stand-in for the platform's base data control (kd.bos.servicehelper.basedata.BaseDataServiceHelper):
 * an org may use a base data record that has no create org or was created by that org. An entity
 * without a createorg field is shared by every org.
 */
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * A filter "id in" the ids of the entity's records the org may use; its value is that id set.
     */
    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        boolean controlled = EntityMetadataCache.getDataEntityType(entityName).getProperty("createorg") != null;
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject record : QueryServiceHelper.query(entityName, controlled ? "id,createorg" : "id", null)) {
            long createOrg = controlled ? record.getLong("createorg") : 0L;
            if (createOrg == 0L || (orgId != null && createOrg == orgId)) {
                ids.add(record.get("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }

    /** A filter on the entity's records the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataIdInFilter(entityName, orgId);
    }

    /** A filter on the entity's records that any of the orgs may use (the flag is not looked at). */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean flag) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            ids.addAll((Set<?>) getBaseDataIdInFilter(entityName, orgId).getValue());
        }
        return new QFilter("id", "in", ids);
    }
}
