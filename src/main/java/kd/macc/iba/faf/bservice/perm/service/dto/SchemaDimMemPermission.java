/*
 * Groups the per-dimension permissions of one dimension model under its system key, mapping each
 * dimension code to its DimMemPermission.
 */
package kd.macc.iba.faf.bservice.perm.service.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 单维度模型权限信息
 */
public class SchemaDimMemPermission {

    /**
     * 维度模型系统主键
     */
    private Long sysPk;

    /**
     * 维度权限信息，按维度编码和权限值保存（多维度的组成部分）
     */
    private Map<String,DimMemPermission> permissions = new HashMap<>();

    public Long getSysPk() {
        return sysPk;
    }

    public void setSysPk(Long sysPk) {
        this.sysPk = sysPk;
    }

    public Map<String,DimMemPermission> getPermissions() {
        return permissions;
    }

    /**
     * The map starts empty and non-null; passing null here leaves later callers of getPermissions
     * with null.
     */
    public void setPermissions(Map<String, DimMemPermission> permissions) {
        this.permissions = permissions;
    }
}
