/*
 * Carries the query inputs of the dimension member permission report: the dimension schema key,
 * the chosen authorization object type and objects, user details, display mode, and the dimension
 * fields with their members. Besides plain accessors, it derives values for callers.
 * getPermobjectidSet turns the object collection into string keys. getShowStartCols picks the
 * leading report columns from the object type and from whether any objects were chosen.
 * getShowNumber and getDimMemberMap supply defaults when nothing was set.
 */
package kd.macc.iba.faf.bservice.perm.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.iba.faf.bservice.perm.PermObjectTypeEnum;
import kd.macc.iba.faf.bservice.perm.PermRptFieldMultiLang;

/**
 * description: 维度成员授权查询报表的入参
 * permobjecttype - 授权对象类型，权限组织，系统用户，角色，用户组
 * permobjectidCollection - 授权对象id集合
 * showNumber  false -显示名称，  true -显示编码
 */
public class DimMemPermRptParam implements Serializable {

    private static final long serialVersionUID = -3563564659089259015L;

    /**
     * 维度方案系统主键
     */
    private Long sysPk;

    /**
     * 授权对象类型，权限组织，系统用户，角色，用户组
     */
    private String permobjecttype;

    /**
     * 授权对象
     * 若授权对象为系统用户时，授权对象是系统用户
     * 若授权对象为其他时，授权对象是用户所拥有的组信息
     */
    private DynamicObjectCollection permobjectidCollection;

    /**
     * 用户登录名
     */
    private String userNumber;

    /**
     * 用户名
     */
    private String userName;

    /**
     * false -显示名称(默认)， true -显示编码
     */
    private Boolean showNumber;

    /**
     * 维度字段集合
     */
    private Set<Object> dimensionMulValues;

    /**
     * 维度字段的成员集合
     */
    private Map<String,Set<String>> dimMemberMap;

    /**
     * 授权报表的列类型（表头的关键字段第2行列的内容）
     */
    private String datapermtype;


    private String permissiontype;

    public Long getSysPk() {
        return sysPk;
    }

    public void setSysPk(Long sysPk) {
        this.sysPk = sysPk;
    }

    public String getPermobjecttype() {
        return permobjecttype;
    }

    public void setPermobjecttype(String permobjecttype) {
        this.permobjecttype = permobjecttype;
    }

    /**
     * Builds a fresh set on every call by turning each object's primary key into a String with
     * String.valueOf. A null or empty collection gives the immutable empty set, so callers must
     * not add to that result.
     */
    public Set<String> getPermobjectidSet() {
        if (permobjectidCollection == null || permobjectidCollection.isEmpty()) {
            return Collections.emptySet();
        }
        return permobjectidCollection.stream()
                .map(dynamicObject -> String.valueOf(dynamicObject.getPkValue()) )
                .collect(Collectors.toSet());
    }

    public DynamicObjectCollection getPermobjectidCollection() {
        return permobjectidCollection;
    }

    public void setPermobjectidCollection(DynamicObjectCollection permobjectidCollection) {
        this.permobjectidCollection = permobjectidCollection;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Boolean getShowNumber() {
        // An unset flag counts as false, so names are shown unless showNumber was set to true.
        if (showNumber == null) {
            return false;
        }
        return showNumber;
    }

    public void setShowNumber(Boolean showNumber) {
        this.showNumber = showNumber;
    }

    /**
     * Chooses the leading report columns in order. Example: BOS_USER with two chosen objects gives
     * user, usgrp, role; BOS_USER with none gives only user; BOS_USRGRP gives usgrp; PERM_ROLE
     * gives role. A type that none of the three match gives all three columns.
     */
    public List<PermRptFieldMultiLang> getShowStartCols() {
        List<PermRptFieldMultiLang> cols = new ArrayList<>();
        // getPermobjectidSet is read here, so the object collection must already be set for the
        // user branch to add the group and role columns.
        if (PermObjectTypeEnum.BOS_USER.eq(getPermobjecttype())) {
            cols.add(PermRptFieldMultiLang.user);
            // 授权查询时，选了具体的授权对象
            if (!getPermobjectidSet().isEmpty()) {
                cols.add(PermRptFieldMultiLang.usgrp);
                cols.add(PermRptFieldMultiLang.role);
            }
        } else if (PermObjectTypeEnum.BOS_USRGRP.eq(getPermobjecttype())) {
            cols.add(PermRptFieldMultiLang.usgrp);
        } else if (PermObjectTypeEnum.PERM_ROLE.eq(getPermobjecttype())) {
            cols.add(PermRptFieldMultiLang.role);
        }
        else {
            // 授权对象没有选择 或者有其他情况
            cols.add(PermRptFieldMultiLang.user);
            cols.add(PermRptFieldMultiLang.usgrp);
            cols.add(PermRptFieldMultiLang.role);
        }

        return cols;
    }

    public Set<Object> getDimensionMulValues() {
        return dimensionMulValues;
    }

    public void setDimensions(Set<Object> dimensionMulValues) {
        this.dimensionMulValues = dimensionMulValues;
    }

    public String getDatapermtype() {
        return datapermtype;
    }

    public void setDatapermtype(String datapermtype) {
        this.datapermtype = datapermtype;
    }

    public String getPermissiontype() {
        return permissiontype;
    }

    public void setPermissiontype(String permissiontype) {
        this.permissiontype = permissiontype;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        // Lazily creates and keeps the map, so the result is never null. Members that callers put
        // into the returned map are seen on later calls.
        if(dimMemberMap == null) {
            dimMemberMap = new HashMap<>();
        }
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }
}
