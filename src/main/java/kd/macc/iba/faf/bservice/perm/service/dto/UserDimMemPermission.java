/*
 * Collects one user's dimension member permissions across several dimension models by folding each
 * model's per-dimension entries into this object's own map. merge applies the combining rules for
 * each dimension code, changing and reusing the entry already stored. setAllMemberToString then
 * turns member sets into strings. find and validatePermission together answer whether a given
 * member value is allowed.
 */
package kd.macc.iba.faf.bservice.perm.service.dto;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;

/**
 * 维度可用成员的权限信息
 */
public class UserDimMemPermission extends SchemaDimMemPermission {
    /**
     * 用户 系统主键
     */
    private long userId;

    /**
     * 参与控制的维度字段有没有定义
     */
    private Boolean undefine = Boolean.TRUE;

    public static UserDimMemPermission create(Long userId) {
        UserDimMemPermission memPermission = new UserDimMemPermission();
        memPermission.setUserId(userId);
        return memPermission;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * 合并维度成员权限数据
     */
    public void merge(SchemaDimMemPermission permission) {
        Map<String,DimMemPermission> permissions = permission.getPermissions();
        Set<Map.Entry<String, DimMemPermission>> entries = permissions.entrySet();
        for(Map.Entry<String,DimMemPermission> entry : entries) {
            // A dimension new to this user stores the incoming DimMemPermission object itself. An
            // existing one goes through the private merge, which changes the stored object in
            // place.
            getPermissions().merge(entry.getKey(), entry.getValue(), this::merge);
        }
    }

    /**
     * 合并规则
     * 1）如果有1个方案下的维度字段为全部，则该用户对该维度全部数据有权限
     * 2）如果有1个方案下的维度字段为隐藏差异值，则该用户为隐藏差异值
     * 3.1）如果1个方案下的维度字段排除一些成员，则该用户对该维度排除这些成员之外的数据有权限
     * 3.2）如果1个方案下的维度字段是可看一些成员值，则该用户对该维度仅可看这些成员的数据有权限
     * 3.3）如果多个方案下的维度字段有相同的控制方式，排除的成员取交集，可看的成员取并集
     */
    private DimMemPermission merge(DimMemPermission val, DimMemPermission mergeVal) {
        // Full access on either side wins outright and skips all set merging; the existing entry
        // is checked first.
        if (val.getAll()) {
            return val;
        }
        if (mergeVal.getAll()) {
            return mergeVal;
        }

        if (mergeVal.getNotDiff()) {
            val.setNotDiff(Boolean.TRUE);
        }
        val.setNotIn(mergeNotIn(val.getNotIn(), mergeVal.getNotIn()));
        val.setIn(mergeIn(val.getIn(),mergeVal.getIn()));
        // 2个都不为空，把可见范围内的成员从排除范围中去除
        if ((val.getNotIn() != null) && (val.getIn()!=null) ) {
            val.getNotIn().removeAll(val.getIn());
            val.setIn(null);

            // 不再排除任何成员且隐藏差异值时，视为对该维度全部有权限
            if (val.getNotIn() != null && val.getNotIn().isEmpty() && val.getNotDiff()) {
                val.setAll(Boolean.TRUE);
            }
        }

        return val;
    }

    /**
     * 排除的成员集合取交集
     */
    private Set<Object> mergeNotIn(Set<Object> notIn1, Set<Object> notIn2) {
        // Null means no exclusion list on that side, so the other side is taken as is. When both
        // exist, the first set is narrowed in place by retainAll.
        Set<Object> notIn;
        if(notIn1 != null) {
            if(notIn2 != null) {
                // 取交集
                notIn1.retainAll(notIn2);
            }
            notIn = notIn1;
        }
        else {
            notIn = notIn2;
        }
        return notIn;
    }

    /**
     * 可见的成员集合取并集
     */
    private Set<Object> mergeIn(Set<Object> in1, Set<Object> in2) {
        // Null on one side takes the other. When both exist, in1 is widened in place by addAll and
        // returned.
        Set<Object> in;
        if(in1 != null) {
            if (in2 != null) {
                // 取并集
                in1.addAll(in2);
            }
            in = in1;
        }
        else {
            in = in2;
        }
        return in;
    }


    public Boolean getUndefine() {
        return undefine;
    }

    public void setUndefine(Boolean undefine) {
        this.undefine = undefine;
    }

    /**
     * 根据维度代码，获取对应维度所拥有的权限信息
     */
    public DimMemPermission find(String number){
        return getPermissions().get(number);
    }

    /**
     * 将仅成员或汇总类型权限的可见或排除成员统一转成字符串类型
     */
    public void setAllMemberToString(){
        // Only MEMBER_ONLY and MEMBER_AND_SUMMARY entries are converted, and only one set of each:
        // the include set if it is non-empty, otherwise a non-empty exclude set. Values go through
        // DataType.StringType.convertValue into new sets.
        for (Map.Entry<String, DimMemPermission> entry : getPermissions().entrySet()) {
            DimMemPermission dimMemPermission = entry.getValue();
            if (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(dimMemPermission.getDpt())
                    || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                if (dimMemPermission.getIn() != null && !dimMemPermission.getIn().isEmpty()
                        && dimMemPermission.getIn().stream().findFirst().isPresent()) {
                    Set<Object> longSet = dimMemPermission.getIn().stream().map(DataType.StringType::convertValue).collect(Collectors.toSet());
                    dimMemPermission.setIn(longSet);
                } else if (dimMemPermission.getNotIn() != null && !dimMemPermission.getNotIn().isEmpty()
                        && dimMemPermission.getNotIn().stream().findFirst().isPresent()) {
                    Set<Object> longSet = dimMemPermission.getNotIn().stream().map(DataType.StringType::convertValue).collect(Collectors.toSet());
                    dimMemPermission.setNotIn(longSet);
                }
            }
        }
    }

    /**
     * 对 维度成员 进行权限校验
     */
    public static boolean validatePermission(DimMemPermission dimMemPermission, Object value) {
        // Reads only in and notIn, never all or notDiff, and null or empty sets impose nothing.
        // Example: in {A,B} with notIn {B} allows A but rejects B and C. contains relies on
        // equals, so a Long value never matches a set of Strings.
        Set<Object> in = dimMemPermission.getIn();
        Set<Object> notIn = dimMemPermission.getNotIn();
        return (in == null || in.isEmpty() || in.contains(value)) &&
                (notIn == null || notIn.isEmpty() || (!notIn.contains(value)));
    }


}
