/*
 * Turns a DiagramSwitchDTO into an unsaved iba_diagrams_data record keyed by number.
 * buildDiagramsDy serializes the index rows, statistic object and parameters into text fields and
 * appends the record to the DTO's list. saveDiagramsData later writes that whole list in one save
 * call. generateNumber supplies the key, either reusing a given number or creating a random UUID,
 * and getDiagramsData reads the stored fields back by that number.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.dto.DiagramSwitchDTO;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;

public class DiagramsHelper {
    public static final String DIAGRAMS_ENTITY_NAME = "iba_diagrams_data";

    public static void buildDiagramsDy(DiagramSwitchDTO dto) {
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        String number = dto.getNumber();
        List<DynamicObject> dyList = dto.getDyList();
        if (CollectionUtils.isEmpty(indexDatas)) {
            return;
        }
        // 判断number是否已经存在
        boolean exists = QueryServiceHelper.exists(DIAGRAMS_ENTITY_NAME, new QFilter("number", "=", number).toArray());
        if (exists) {
            return;
        }
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(DIAGRAMS_ENTITY_NAME);
        dy.set("number", number);
        dy.set("indexdatas_tag", JSON.toJSONString(indexDatas));
        dy.set("indexid", indexId);
        // manageid comes from the first index row, or an empty string when that row has no
        // manageId value.
        dy.set("manageid", Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.manageId.getCode())).orElseGet(() -> ""));
        dy.set("indexname", askIndexName);
        // statisticObj and statisticsParam must be non-null, since toJSONString is called on them
        // directly.
        dy.set("statisticobj_tag", statisticObj.toJSONString());
        dy.set("indexparam_tag", statisticsParam.toJSONString());
        dyList.add(dy);
    }

    public static void saveDiagramsData(List<DynamicObject> dyList) {
        // An empty list skips the save call.
        if (dyList.size() > 0) {
            SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
        }
    }

    public static String generateNumber(String number) {
        // An empty number gets a new random UUID string; any other value is returned unchanged.
        if (!StringUtils.isEmpty(number)) {
            return number;
        }
        return UUID.randomUUID().toString();
    }

    public static DynamicObject getDiagramsData(String number) {
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(DIAGRAMS_ENTITY_NAME, "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", filter.toArray());
        return dynamicObject;
    }
}
