/*
 * Holds one row of the first step of the dimension member permission report. The schema, user,
 * user group and role numbers and names are kept in a map, keyed by the codes that
 * PermRptFieldMultiLang returns, and the id is kept in its own field. Typed setters fill the map,
 * and findValue lets generic column code read any cell by field name.
 */
package kd.macc.iba.faf.bservice.perm.service.dto;

import java.util.HashMap;
import java.util.Map;

import kd.macc.iba.faf.bservice.perm.PermRptFieldMultiLang;

/**
 * description: 维度成员授权报表第一步（用户信息）的 动态数据设置、查询数据操作都方便
 *
 */
public class DimMemPermRptFirstColumn {

    /**
     * 保存报表的数据,用参数生成的动态属性通过map数据，方便在函数中动态取值
     * 第一步的固定列也放到map中，因为第一步的固定列是根据参数而定的， 不一定和其他步骤的固定列一致
     */
    private final Map<String, String> map = new HashMap<>();

    /**
     * 报表主键
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSchemaNumber() {
        // For each of schema, user, usgrp and role, the number and name use that constant's
        // getNumberCode and getNameCode as keys. findValue called with the same code reaches the
        // value set here.
        return map.get(PermRptFieldMultiLang.schema.getNumberCode());
    }

    public void setSchemaNumber(String schemaNumber) {
        map.put(PermRptFieldMultiLang.schema.getNumberCode(), schemaNumber);
    }

    public String getSchemaName() {
        return map.get(PermRptFieldMultiLang.schema.getNameCode());
    }

    public void setSchemaName(String schemaName) {
        map.put(PermRptFieldMultiLang.schema.getNameCode(), schemaName);
    }

    public String getUserNumber() {
        return map.get(PermRptFieldMultiLang.user.getNumberCode());
    }

    public void setUserNumber(String userNumber) {
        map.put(PermRptFieldMultiLang.user.getNumberCode(), userNumber);
    }

    public String getUserName() {
        return map.get(PermRptFieldMultiLang.user.getNameCode());
    }

    public void setUserName(String userName) {
        map.put(PermRptFieldMultiLang.user.getNameCode(), userName);
    }

    public String getUsgrpNumber() {
        return map.get(PermRptFieldMultiLang.usgrp.getNumberCode());
    }

    public void setUsgrpNumber(String usgrpNumber) {
        map.put(PermRptFieldMultiLang.usgrp.getNumberCode(), usgrpNumber);
    }

    public String getUsgrpName() {
        return map.get(PermRptFieldMultiLang.usgrp.getNameCode());
    }

    public void setUsgrpName(String usgrpName) {
        map.put(PermRptFieldMultiLang.usgrp.getNameCode(), usgrpName);
    }

    public String getRoleNumber() {
        return map.get(PermRptFieldMultiLang.role.getNumberCode());
    }

    public void setRoleNumber(String roleNumber) {
        map.put(PermRptFieldMultiLang.role.getNumberCode(), roleNumber);
    }

    public String getRoleName() {
        return map.get(PermRptFieldMultiLang.role.getNameCode());
    }

    public void setRoleName(String roleName) {
        map.put(PermRptFieldMultiLang.role.getNameCode(), roleName);
    }

    public Object findValue(String fieldName) {
        if ("id".equals(fieldName))
            return getId();
        // A key that was never set yields an empty string. A key set to null through a setter
        // still maps to null in the HashMap, so findValue then returns null rather than the empty
        // string. The name "id" is read from the field, not the map.
        return map.getOrDefault(fieldName, "");
    }

}
