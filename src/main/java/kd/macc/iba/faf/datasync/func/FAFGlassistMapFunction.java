/*
 * Copies accounting-dimension values into target dimension columns. A field-mapping source of the
 * form flexField + "_" + type selects a target, and the result meta appends each target the source
 * row lacks. map widens the row to that meta, then writes the value column into each target whose
 * type equals the row's type column. The static helpers are shared with
 * FAFGlassistReduceGroupFunction, which runs the same fill over every row of a group.
 */
package kd.macc.iba.faf.datasync.func;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.FAFDataSyncPOJO;

/**
 * 核算维度取值：源行已按核算维度字段关联核算维度明细（类型列、值列，列名为 类型/值字段 + 核算维度表单）；
 * 映射到 "核算维度字段_类型" 的目标维度在类型相符的行上取值列的值，目标维度列不在行中时加上
 */
public class FAFGlassistMapFunction extends MapFunction {

    private static final long serialVersionUID = 4123612367851026544L;

    private final RowMeta resultRowMeta;

    /**
     * 目标维度到核算维度类型
     */
    private final Map<String, String> targetTypes;

    private final int typeIndex;

    private final int valueIndex;


    public FAFGlassistMapFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO pojo, String flexField, String entityNumber) {
        this.targetTypes = targetTypes(pojo, flexField);
        this.resultRowMeta = resultRowMeta(rowMeta, newRowMeta, targetTypes);
        this.typeIndex = rowMeta.getFieldIndex(typeField(entityNumber), false);
        this.valueIndex = rowMeta.getFieldIndex(valueField(entityNumber), false);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = extend(rowX, resultRowMeta);
        fill(result, rowX, resultRowMeta, targetTypes, typeIndex, valueIndex);
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    /**
     * For example, with flexField "f", source "f_A" maps its target to type "A", while sources
     * "fA" and null are skipped.
     */
    static Map<String, String> targetTypes(FAFDataSyncPOJO pojo, String flexField) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> mapping : pojo.getFieldMappings().entrySet()) {
            String source = mapping.getValue();
            if (source != null && source.startsWith(flexField + "_")) {
                map.put(mapping.getKey(), source.substring(flexField.length() + 1));
            }
        }
        return map;
    }

    /**
     * Source fields keep their positions and the missing targets are appended after them. Each
     * appended target takes its type from newRowMeta, or StringType when newRowMeta lacks it.
     */
    static RowMeta resultRowMeta(RowMeta rowMeta, RowMeta newRowMeta, Map<String, String> targetTypes) {
        List<Field> fields = new ArrayList<>();
        for (Field field : rowMeta.getFields()) {
            fields.add(field);
        }
        for (String target : targetTypes.keySet()) {
            if (rowMeta.getFieldIndex(target, false) < 0) {
                Field newField = newRowMeta.getField(target, false);
                fields.add(new Field(target, newField == null ? DataType.StringType : newField.getDataType()));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    static String typeField(String entityNumber) {
        // An entity starting with "bd_flexauxprop" gives "auxproptype" + entityNumber; any other
        // entity gives "asstype" + entityNumber.
        return (entityNumber.startsWith("bd_flexauxprop") ? "auxproptype" : "asstype") + entityNumber;
    }

    static String valueField(String entityNumber) {
        return (entityNumber.startsWith("bd_flexauxprop") ? "auxpropval" : "assval") + entityNumber;
    }

    static RowX extend(RowX rowX, RowMeta resultRowMeta) {
        // Values are copied by position, which works because resultRowMeta lists the source fields
        // first. Appended target slots start as null.
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        System.arraycopy(rowX.values(), 0, values, 0, Math.min(values.length, rowX.values().length));
        return new RowX(values);
    }

    /**
     * 类型相符时把值列的值写到目标维度
     */
    static void fill(RowX result, RowX source, RowMeta resultRowMeta, Map<String, String> targetTypes, int typeIndex, int valueIndex) {
        // If the type or value column is absent, the row keeps only the values copied into it.
        if (typeIndex < 0 || valueIndex < 0) {
            return;
        }
        Object type = source.get(typeIndex);
        for (Map.Entry<String, String> target : targetTypes.entrySet()) {
            // A null type matches no target, and a non-null type is trimmed before the comparison.
            if (type != null && Objects.equals(target.getValue(), type.toString().trim())) {
                int index = resultRowMeta.getFieldIndex(target.getKey());
                // The target is known to be in resultRowMeta, so the strict lookup cannot miss.
                // The value is converted to that column's data type.
                result.set(index, resultRowMeta.getField(index).getDataType().convertValue(source.get(valueIndex)));
            }
        }
    }
}
