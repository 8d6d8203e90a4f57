/*
 * Resolves which organizations the current or a given user may act on for an entity and permission
 * item, plus related org-tree queries. Each permission method follows the same steps: a super
 * user, or a user whose permission result covers all organizations, gets the full set; otherwise
 * the user gets the orgs named in the permission result. All org calls pass the same fixed "15"
 * argument. The class also checks form-open permission and builds the no-permission message shown
 * when a form is cancelled.
 */
package kd.macc.iba.rsa.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 组织相关工具类
 */
public class OrgHelper {

    private static final Log logger = LogFactory.getLog(OrgHelper.class);

    private OrgHelper(){

    }

    /**
     * 获取指定功能、指定权限的组织列表
     *
     * @param entityNumber
     * @param permItemId
     * @return List<Long>
     */
    public static List<Long> getPermOrgList(String entityNumber, String permItemId) {
        // The app id comes from the "rsa" app metadata, so every permission lookup here is scoped
        // to that app whatever entity is passed.
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        long userId = RequestContext.get().getCurrUserId();
        // 是否超级用户
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return getAllOrgList();
        } else {
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15",
                    appId, entityNumber, permItemId);
            // 是否所有组织
            if (permOrgResult.hasAllOrgPerm()) {
                return getAllOrgList();
            } else {
                // Only organizations explicitly granted to the user are returned. Their
                // subordinates are not added here.
                return permOrgResult.getHasPermOrgs();
            }
        }
    }

    /**
     * 获取指定功能、指定权限的组织, 只获取一个,如果有多个那么返回第一个, 没有则返回根组织
     *
     * @param userId
     * @param entityNumber
     * @param permItemId
     * @return Long
     */
    public static Long getSingleUserPermOrg(long userId, String entityNumber, String permItemId) {
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        // 是否超级用户
        if (PermissionServiceHelper.isSuperUser(userId)) {
            // For a super user, the root org stands in for "any org", so callers always get one id
            // and never a list.
            return OrgUnitServiceHelper.getRootOrgId();
        } else {
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15",
                    appId, entityNumber, permItemId);
            // 是否所有组织
            if (permOrgResult.hasAllOrgPerm()) {
                return OrgUnitServiceHelper.getRootOrgId();
            } else {
                List<Long> hasPermOrgList = permOrgResult.getHasPermOrgs();
                // A null or empty permission list falls back to the root org, the same as full
                // permission, so a user with no granted org still gets the root id.
                if (hasPermOrgList == null || hasPermOrgList.isEmpty()) {
                    return OrgUnitServiceHelper.getRootOrgId();
                }
                // When several orgs are granted, the first in the order returned by the permission
                // service wins.
                return hasPermOrgList.get(0);
            }
        }
    }

    /**
     * 获取指定功能、指定权限的组织的下属组织列表
     *
     * @param entityNumber
     * @param permItemId
     * @return List<Long>
     */
    public static List<Long> getPermSubOrgList(String entityNumber, String permItemId) {
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        long userId = RequestContext.get().getCurrUserId();
        // 是否超级用户
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return getAllSubOrgList();
        } else {
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId,
                    "15", appId, entityNumber, permItemId);
            // 是否所有组织
            if (permOrgResult.hasAllOrgPerm()) {
                return getAllSubOrgList();
            } else {
                // 获取有权限组织的下属组织
                return getSubOrgList(permOrgResult.getHasPermOrgs());
            }
        }
    }

    /**
     * 获取所有的组织列表
     * @return List<Long>
     */
    public static List<Long> getAllOrgList() {
        return OrgUnitServiceHelper.getAllOrg("15");
    }

    /**
     * 获取所有的下属组织列表
     * @return List<Long>
     */
    public static List<Long> getAllSubOrgList() {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // Subordinates of the root org are used as "all" for the full-permission case. The third
        // argument is false here, while getSubOrgList passes true.
        return OrgUnitServiceHelper.getAllSubordinateOrgs("15",
                Collections.singletonList(rootOrgId), false);
    }

    /**
     * 获取指定多组织的下属组织
     * @param orgList
     * @return List<Long>
     */
    public static List<Long> getSubOrgList(List<Long> orgList) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs("15",
                orgList, true);
    }

    /**
     * 过滤出具有业务组织职能的组织
     *
     * @param orgIds
     * @return List<Long>
     */
    public static List<Long> filterOrgDuty(List<Long> orgIds) {
        return OrgUnitServiceHelper.filterOrgDuty(orgIds, "15");
    }

    /**
     * 判断组织是否末级
     *
     * @param buorgId
     * @return boolean
     */
    public static boolean isLeaf(Long buorgId) {
        // The org structure is looked up with the default view whose tree type is "15". This view
        // id is needed by the leaf check.
        QFilter defaultFilter = new QFilter("view.isdefault", "=", "1");
        QFilter numberFilter = new QFilter("view.treetype", "=", "15");
        DynamicObject orgStructureDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                new QFilter[]{defaultFilter, numberFilter});
        // When no such structure record exists, 0 is passed as the view id.
        long viewId = orgStructureDy == null ? 0L : orgStructureDy.getLong("view.id");
        return OrgServiceHelper.isLeaf(buorgId, viewId);
    }

    /**
     * 检查权限:
     *
     * @param parameter
     * @param entityNum
     * @param permitItemId
     * @return boolean
     */
    public static boolean checkPermission(FormShowParameter parameter, String entityNum, String permitItemId){
        // 弹出基础资料类型F7页面 只要允许访问 则默认不需要权限控制
        if (parameter instanceof ListShowParameter) {
            // List pages opened in lookup mode, such as base-data pickers, skip the permission
            // check and always return true.
            if (((ListShowParameter) parameter).isLookUp()) {
                return true;
            }
        }
        Long userId = RequestContext.get().getCurrUserId();
        String appId = parameter.getAppId();
        // When the form parameter carries no app id, "iba" is used for the check.
        appId = StringUtils.isEmpty(appId) ? "iba" : appId;
        // 获取是否超级管理员或对该功能和组织有权限
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityNum, permitItemId);
        return hasPermission;
    }

    /**
     * Builds the no-permission message from two parts: the entity's display name, or its internal
     * name when the display name is missing or empty, as %1$s, and the permission item's name as
     * %2$s.
     */
    public static String getCancelFormMessage(String entityNum, String permitItemId) {
        // 获取功能权限识别标记名称
        String permitItemName = PermissionServiceHelper.getPermItemNameById(permitItemId);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        LocaleString displayName = dataEntityType.getDisplayName();
        String name = null != displayName && StringUtils.isNotEmpty(displayName.toString()) ? displayName.toString()
                : dataEntityType.getName();
        return ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "OrgHelper_2", "data-rsa-core", name, permitItemName);
    }
}
