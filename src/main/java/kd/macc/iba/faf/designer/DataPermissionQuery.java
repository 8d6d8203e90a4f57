/*
 * Answers org-level data permission questions for the current user across a set of apps, faf and
 * pa by default, through PermissionServiceHelper. create hands out the object ThreadCache holds
 * under a fixed key, supplying the private constructor for when none is held; setAppId gives a new
 * object over other apps and leaves the held one as it is. getAllPermOrg merges the permitted org
 * ids of every app and memoises the result per entity and permission item. getOrgQFilter turns
 * that result into an "in" filter, and checkPermission asks whether any app grants an item.
 */
package kd.macc.iba.faf.designer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DataPermissionQuery {
    private final String viewSchemaNumber;
    private final Set<String> appIds = new HashSet<>();
    /**
     * Keyed by entityNum concatenated with permItemId. Only non-null results are stored, so
     * super-user and all-org answers are recomputed on every call.
     */
    private final Map<String, Set<Long>> cache = new HashMap<>();

    private DataPermissionQuery() {
        this.viewSchemaNumber = "15";
        appIds.add("faf");
        appIds.add("pa");
    }

    public static DataPermissionQuery create() {
        return (DataPermissionQuery) ThreadCache.get("faf.DataPermissionQuery", DataPermissionQuery::new, true);
    }

    /**
     * Returns a new query over the given apps only, so calls can be chained after create; the
     * object the thread holds keeps its apps for later create callers.
     */
    public DataPermissionQuery setAppId(String ... appId) {
        DataPermissionQuery query = new DataPermissionQuery();
        query.appIds.clear();
        query.appIds.addAll(Arrays.asList(appId));
        return query;
    }

    /**
     * Null means no org restriction, because the user is a super user or some app grants all orgs.
     * Otherwise the org ids of all apps are merged; with no app ids the empty set is cached and
     * returned.
     */
    public Set<Long> getAllPermOrg(String entityNum, String permItemId) {
        Set<Long> longSet = cache.get(entityNum + permItemId);
        if (longSet != null) {
            return longSet;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
        if(isSuperUser){
            return null;
        }
        Set<Long> set = new HashSet<>();
        for(String appId: appIds){
            String id = AppMetadataCache.getAppInfo(appId).getId();
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currUserId, viewSchemaNumber, id, entityNum, permItemId, true);
            // A single app with all-org permission ends the loop with null, even if earlier apps
            // gave only a partial list.
            if (allPermOrgs.hasAllOrgPerm()){
                return null;
            }
            set.addAll(allPermOrgs.getHasPermOrgs());
        }
        cache.put(entityNum + permItemId, set);
        return set;
    }

    public boolean checkPermission(String entityNum, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (isSuperUser) {
            return true;
        }
        // Returns true as soon as any app grants the item, and false when none does or the app
        // list is empty.
        for (String appId : appIds) {
            String id = AppMetadataCache.getAppInfo(appId).getId();
            boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, viewSchemaNumber, id, entityNum, permItemId);
            if (hasPerm) {
                return true;
            }
        }
        return false;
    }

    public Set<Long> getAllPermOrg(String entityNum) {
        return getAllPermOrg(entityNum, "47150e89000000ac");
    }

    public QFilter getOrgQFilter(String field, String entityNum){
        Set<Long> allPermOrg = getAllPermOrg(entityNum);
        // Null is passed on, so no org condition is built for an unrestricted user.
        if (allPermOrg == null){
            return null;
        }
        return new QFilter(field, "in", allPermOrg);
    }
}
