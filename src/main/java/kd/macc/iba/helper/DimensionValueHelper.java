/*
 * Reads the other-dimension tag of a risk event (a JSON list of DimensionValue: dimension id and raw
 * value) into display columns, naming each value as the risk scan does: a base data or bill
 * dimension (types 1 and 4) by the source record's name, an assistant data dimension (type 2) by the
 * bos_assistantdata_detail name, an enum dimension (type 6) by the enum title, any other by the raw
 * value. In edit the column shows "name:value", else only the value.
 */
package kd.macc.iba.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.entity.DimensionColumn;
import kd.macc.iba.entity.DimensionValue;

public class DimensionValueHelper {

    private DimensionValueHelper() {
    }

    public static List<DimensionColumn> processInEdit(String otherDimensionTag, boolean inEdit) {
        List<DimensionColumn> columns = new ArrayList<>();
        if (StringUtils.isBlank(otherDimensionTag)) {
            return columns;
        }
        List<DimensionValue> values = JSON.parseObject(otherDimensionTag, new TypeReference<List<DimensionValue>>() {
        });
        for (DimensionValue dimensionValue : values) {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionValue.getDimensionId(), "iba_dimension");
            if (dimension == null) {
                continue;
            }
            String text = valueName(dimension, dimensionValue.getValue());
            DimensionColumn column = new DimensionColumn();
            column.setDimensionId(dimensionValue.getDimensionId());
            column.setNumber(dimension.getString("number"));
            column.setName(dimension.getString("name"));
            column.setValueId(dimensionValue.getValue());
            column.setValue(inEdit ? dimension.getString("name") + ":" + text : text);
            columns.add(column);
        }
        return columns;
    }

    private static String valueName(DynamicObject dimension, Object value) {
        if (value == null) {
            return " ";
        }
        String type = dimension.getString("dimensiontype");
        String source = dimension.getString("dimensionsource.number");
        if (("1".equals(type) || "4".equals(type)) && StringUtils.isNotEmpty(source)) {
            DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(source, "name", new QFilter[]{new QFilter("id", "=", value)});
            return record == null ? " " : record.getString("name");
        }
        if ("2".equals(type)) {
            DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail", "name", new QFilter[]{new QFilter("id", "=", value)});
            return record == null ? " " : record.getString("name");
        }
        if ("6".equals(type)) {
            for (DynamicObject item : dimension.getDynamicObjectCollection("entryentityenums")) {
                if (value.toString().equals(item.getString("value"))) {
                    return item.getString("title");
                }
            }
        }
        return value.toString();
    }
}
