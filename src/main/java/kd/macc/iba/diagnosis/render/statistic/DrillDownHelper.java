/*
 * The drill-down records of drawn index cards (iba_drilldown_info): under the card's number, the
 * agent index, its FAS index (manageid), the card's dimensions with their values, its header, the
 * statistic settings and the statistic parameters (dimension sources) by index id. A drill-down on a card reads its record back by number.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DrillDownHelper {

    public static final String DRILLDOWN_ENTITY_NAME = "iba_drilldown_info";

    private DrillDownHelper() {
    }

    public static DynamicObject loadByNumber(String number) {
        return QueryServiceHelper.queryOne(DRILLDOWN_ENTITY_NAME,
                "number,indexid,manageid,dimension_tag,header_tag,statisticobj_tag,indexparam_tag",
                new QFilter("number", "=", number).toArray());
    }

    /** A new, unsaved drill-down record of a card. */
    public static DynamicObject buildDrillDownDy(String number, String indexId, Object manageId, Object dimensions,
                                                 Object header, Object statistic, Object indexParam) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(DRILLDOWN_ENTITY_NAME);
        dy.set("number", number);
        dy.set("indexid", indexId);
        dy.set("manageid", manageId == null ? "" : String.valueOf(manageId));
        dy.set("dimension_tag", JSON.toJSONString(dimensions));
        dy.set("header_tag", JSON.toJSONString(header));
        dy.set("statisticobj_tag", JSON.toJSONString(statistic));
        dy.set("indexparam_tag", JSON.toJSONString(indexParam));
        return dy;
    }
}
