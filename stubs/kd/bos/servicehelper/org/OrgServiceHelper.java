/*
 * Stand-in for the platform's org structure service (kd.bos.servicehelper.org.OrgServiceHelper): an
 * org is a leaf when no bos_org record names it as its parent (one view, as OrgUnitServiceHelper).
 */
package kd.bos.servicehelper.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceHelper {

    public static boolean isLeaf(Long orgId, long viewId) {
        return !QueryServiceHelper.exists("bos_org", new QFilter("parent", "=", orgId).toArray());
    }
}
