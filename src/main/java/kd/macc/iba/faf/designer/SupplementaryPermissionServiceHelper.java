/*
 * Permission checks against the iba_anasystemsetting entity, for the app the current form was
 * opened in. permMap ties operation keys to permission item ids, so checkPerm can gate an
 * operation by its key. getImportDataToModelAllPermOrgs returns the org ids the user may use for
 * an item.
 */
package kd.macc.iba.faf.designer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SupplementaryPermissionServiceHelper {
    private static final String PERM_ITEM_ID_MODEL_TABLE_QUERY = "3KAS06ROI392";

    /**
     * Both import operations share one item, the export operations share the table-query item, and
     * delete has its own.
     */
    private static final Map<String, String> permMap = new HashMap<>();

    static {
        permMap.put("importdata", "3KARYJAP3HYW");
        permMap.put("importdetails", "3KARYJAP3HYW");
        permMap.put("exportlist", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("exportdetails", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("exportlist_expt", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("delete", "3KAS2BWOHZ7/");
    }

    /**
     *
     * @param view ： 当前界面
     * @return null: 表示有全部权限, 空集合：表示没有任何一个权限。
     */
    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view) {
        return getImportDataToModelAllPermOrgs(view, PERM_ITEM_ID_MODEL_TABLE_QUERY);
    }

    /**
     * Null means unrestricted, because the user is a super user or holds all-org permission;
     * otherwise the permitted org ids are copied into a new set.
     */
    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        // A blank app id falls back to "pa" here, but to "iba" in checkPermission.
        if (StringUtils.isBlank(appId)) {
            appId = "pa";
        }
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (isSuperUser) {
            return null;
        }
        String appPk = AppMetadataCache.getAppInfo(appId).getAppId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(currUserId, "15",
                appPk, "iba_anasystemsetting", permItemId);
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        return new HashSet<>(permOrgs.getHasPermOrgs());
    }

    public static boolean checkPermission(IFormView view, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = "iba";
        }
        String appPk = AppMetadataCache.getAppInfo(appId).getAppId();
        return PermissionServiceHelper.checkPermission(currUserId, "15",
                appPk, "iba_anasystemsetting", permItemId);
    }

    public static boolean checkPerm(IFormView view, String operateKey){
        String permPk = permMap.get(operateKey);
        // Operations with no mapped item are not restricted, so checkPerm returns true without
        // asking PermissionServiceHelper.
        if(permPk == null){
            return true;
        }
        return checkPermission(view, permPk);
    }
}
