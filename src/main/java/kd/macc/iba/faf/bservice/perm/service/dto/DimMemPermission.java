/*
 * Describes what one user may see of one dimension: full access, a hide-difference flag, a data
 * permission type, and sets of members to include or exclude.
 */
package kd.macc.iba.faf.bservice.perm.service.dto;

import java.util.Set;

/**
 * 维度模型授权控制对象
 */
public class DimMemPermission {

    /**
     * 是否对全部成员有权限
     */
    private Boolean all = Boolean.FALSE;

    /**
     * 维隐藏差异值控制
     */
    private Boolean notDiff = Boolean.FALSE;

    /**
     * 数据权限类型
     */
    private String dpt;

    /**
     * 排除
     */
    private Set<Object> notIn;

    /**
     * 有权限的维度成员代码集合
     */
    private Set<Object> in;

    public Boolean getAll() {
        return all;
    }

    public void setAll(Boolean all) {
        this.all = all;
    }

    /**
     * Full access implies hide-difference, so true is returned whenever all is true, whatever
     * notDiff holds. all is unboxed here, so it must not be null.
     */
    public Boolean getNotDiff() {
        if(all) {
            return true;
        }
        return notDiff;
    }

    public void setNotDiff(Boolean notDiff) {
        this.notDiff = notDiff;
    }

    public String getDpt() {
        return dpt;
    }

    public void setDpt(String dpt) {
        this.dpt = dpt;
    }

    public Set<Object> getNotIn() {
        return notIn;
    }

    public void setNotIn(Set<Object> notIn) {
        this.notIn = notIn;
    }

    public Set<Object> getIn() {
        return in;
    }

    public void setIn(Set<Object> in) {
        this.in = in;
    }

}
