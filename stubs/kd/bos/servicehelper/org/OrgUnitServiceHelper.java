/*
 * Stand-in for the platform's org service (kd.bos.servicehelper.org.OrgUnitServiceHelper): the orgs
 * are the records of bos_org in the one store; the stand-in keeps one org view, so every view
 * holds all of them.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * The ids of the orgs of a view (viewNumber "15" and the others alike).
     */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
