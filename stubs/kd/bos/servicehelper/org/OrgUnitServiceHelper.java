/*
 * Stand-in for the platform's org service (kd.bos.servicehelper.org.OrgUnitServiceHelper): the orgs
 * are the records of bos_org in the one store; the stand-in keeps one org view, so every view
 * holds all of them, and every org holds every duty. An org's superior is its `parent` reference; the
 * root org is one without a parent.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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

    /** The org without a parent with the smallest id, 0 when there is no org. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null)) {
            if (org.getLong("parent") == 0L && (root == 0L || org.getLong("id") < root)) {
                root = org.getLong("id");
            }
        }
        return root;
    }

    /** The orgs under the given ones at any depth, with the given ones themselves when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray())) {
                if (result.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }

    /** The given ids that are orgs of the store (every org holds every duty). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("id", "in", orgIds).toArray())) {
            result.add(org.getLong("id"));
        }
        return result;
    }
}
