/*
 * Looks up budget target values for business indexes. queryBudgetTargetByIndexIds loads enabled
 * budget rows for given indexes and organizations, with the fields that getIndexBudgetTarget
 * reads. getIndexBudgetTarget then picks, for one organization, period and variation type, either
 * the row's plain target or, when dimension values are given, the target stored inside the row's
 * dimension detail JSON.
 */
package kd.macc.iba.diagnosis.fecthindex;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class AgentIndexBudgetHelper {
    private static final Log logger = LogFactory.getLog(AgentIndexBudgetHelper.class);

    /**
     * 根据组织、期间、变动类型和维度获取指标预算目标值
     *
     * @param dynamicObjects  动态对象集合
     * @param org             组织ID
     * @param period          期间ID
     * @param variationtype   变动类型
     * @param dimensiondetail 维度信息，已经是DB里维度编码和值编码
     * @return 预算目标值，未找到时为空字符串
     */
    public static String getIndexBudgetTarget(List<DynamicObject> dynamicObjects, Long org, Long period, String variationtype,
                                              Map<String, Object> dimensiondetail) {
        // 遍历集合筛选结果
        for (DynamicObject dy : dynamicObjects) {
            // 判断组织、期间和变动类型是否一致
            if (org == dy.getLong("orgfield") && period == dy.getLong("period") && variationtype.equals(dy.getString("variationtype"))) {
                // 组织、期间、指标全匹配后，比较维度，看看是否有预算目标，找到具体维度对应的值
                if (CollectionUtils.isEmpty(dimensiondetail)) {
                    // With no dimension filter, the first row matching org, period and variation
                    // type wins. org and period are unboxed and variationtype is dereferenced, so
                    // none of them may be null.
                    return dy.getString("budgetarytarget");
                } else {
                    // When dimensions are given, a row whose detail holds no matching combination
                    // is skipped and later matching rows are still tried. An empty result counts
                    // as no match, so a stored empty target is treated the same way.
                    String dimensiondetail_tag = getIndexBudgetTargetDetail(dy.getString("dimensiondetail_tag"), dimensiondetail);
                    if (StringUtils.isNotEmpty(dimensiondetail_tag)) {
                        return dimensiondetail_tag;
                    }
                }
            }
        }
        // An empty string, not null, signals that no row or combination matched.
        return "";
    }


    /**
     * 根据指标ID列表和组织ID列表查询预算目标
     *
     * @param index      指标ID列表
     * @param bosOrgIds  组织ID列表
     * @return 启用的指标预算数据
     */
    public static DynamicObjectCollection queryBudgetTargetByIndexIds(List<Long> index, List<Long> bosOrgIds) {

        // The conditions are joined with and, so a row must be enabled, its index must be in the
        // index list and its organization in the organization list.
        QFilter qFilter = new QFilter("enable", "=", "1");// 是否启用=是
        qFilter.and("index", "in", index);  // 业务指标

        qFilter.and("orgfield", "in", bosOrgIds); // 组织
        // The selected fields are the ones getIndexBudgetTarget and getIndexBudgetTargetDetail
        // read.
        DynamicObjectCollection dyc = QueryServiceHelper.query("iba_indexbudget",
                "id,index.id,index.number,orgfield,period,variationtype,budgetarytarget,dimensiondetail_tag", qFilter.toArray());
        return dyc;
    }

    /**
     * 获取预算目标值
     *
     * @param dimensiondetail_tag 维度信息字符串
     * @param dimensiondetail     维度信息Map
     * @return 预算目标值
     */
    private static String getIndexBudgetTargetDetail(String dimensiondetail_tag, Map<String, Object> dimensiondetail) {
        // A row without stored dimension detail never matches a dimension filter.
        if (StringUtils.isEmpty(dimensiondetail_tag)) {
            return "";
        }
        // 将维度信息字符串转换为List<Map<String, Object>>对象
        List<Map<String, Object>> maps = SerializationUtils.fromJsonString(dimensiondetail_tag, List.class);
        // Each map is one dimension combination, and its keys are checked in the map's iteration
        // order. btarget is returned as soon as it is reached, so only keys visited before it must
        // agree with the request; a mismatch breaks to the next combination. Example:
        // [{"d1":"A","btarget":"100"}] with d1 visited first returns "100" for request {d1:"A"}
        // and an empty string for {d1:"B"}.
        for (Map<String, Object> map : maps) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String key = e.getKey();
                Object result = e.getValue();
                Object param = dimensiondetail.get(key);
                if ("btarget".equals(key)) {
                    // 返回预算目标值
                    return (String) result;
                } else if ((Objects.isNull(result) && !Objects.isNull(param)) || (!Objects.isNull(result) && Objects.isNull(param))) {
                    // 只有一方为空，维度不匹配
                    break;
                } else if (!Objects.isNull(result)) {
                    // String values must equal the requested value exactly. Other values are
                    // compared as longs through their text, so stored 5 matches requested "5",
                    // while non-numeric text makes parseLong throw.
                    if (result instanceof String) {
                        String resultStr = (String) result;
                        String paramStr = (String) param;
                        // 比较字符串是否相等
                        if (!resultStr.equals(paramStr)) {
                            break;
                        }
                    } else {
                        // 比较对象的整数值是否相等
                        long reLong = Long.parseLong(result + "");
                        if (Objects.isNull(param)) {
                            break;
                        }
                        long paLong = Long.parseLong(param + "");
                        if (reLong != paLong) {
                            break;
                        }
                    }
                }
            }
        }
        // Reached when no combination got as far as its btarget key.
        return "";
    }
}
