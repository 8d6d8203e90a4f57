/*
 * Parses a JSON column-to-row mapping into a dimension id, parallel field-name and SQL-type lists,
 * and a list of mapping rows, then builds measure views from those rows. Each mapping row holds a
 * measure field name at position 0 and a mapping value at position 1. getAllMeasureFields reads
 * only position 0. getCol2RowMap groups the position 0 names by the position 1 value, after
 * converting that value to the type stored at fieldDataTypes index 1.
 */
package kd.macc.iba.faf.datasync.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.iba.faf.common.FAFUtils;

/**
 * 列转行的DTO类
 *
 */
public class Col2RowDTO implements Serializable {
    private static final long serialVersionUID = 520789109498016744L;
    /**
     * 维度
     */
    private Long dimension;
    /**
     * 字段名
     */
    private List<String> fieldNames;
    /**
     * 字段数据类型
     */
    private List<Integer> fieldDataTypes;
    /**
     * 映射信息
     */
    private List<List<Object>> entryentity;

    /**
     * The JSON must be an object with dimension, fieldNames, fieldDataTypes and entryentity keys;
     * a missing key leaves that field null.
     */
    public Col2RowDTO(String col2RowValue) {
        Map<String, Object> entryData = SerializationUtils.fromJsonString(col2RowValue, Map.class);
        this.dimension = (Long) entryData.get("dimension");
        this.fieldNames = (List)FAFUtils.cast(entryData.get("fieldNames"));
        this.fieldDataTypes = (List)FAFUtils.cast(entryData.get("fieldDataTypes"));
        this.entryentity = (List)FAFUtils.cast(entryData.get("entryentity"));
    }

    public Long getDimension() {
        return this.dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public List<String> getFieldNames() {
        return this.fieldNames;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public List<Integer> getFieldDataTypes() {
        return this.fieldDataTypes;
    }

    public void setFieldDataTypes(List<Integer> fieldDataTypes) {
        this.fieldDataTypes = fieldDataTypes;
    }

    public List<List<Object>> getEntryentity() {
        return this.entryentity;
    }

    public void setEntryentity(List<List<Object>> entryentity) {
        this.entryentity = entryentity;
    }

    /**
     * Returns the first element of every mapping row as text, in row order and with duplicates
     * kept; an empty entryentity gives an empty list.
     */
    public List<String> getAllMeasureFields() {
        List<String> result = new ArrayList(this.entryentity.size());
        Iterator iterator = this.entryentity.iterator();

        while(iterator.hasNext()) {
            List<Object> objects = (List)iterator.next();
            result.add(objects.get(0).toString());
        }

        return result;
    }

    /**
     * Groups measure names by mapping value; for example, rows [m1,A], [m2,A], [m3,B] give
     * {A=[m1,m2], B=[m3]}, with each list kept in row order.
     */
    public Map<Object, List<String>> getCol2RowMap() {
        Map<Object, List<String>> result = new HashMap(this.entryentity.size());
        // Index 1 of fieldDataTypes is taken to describe the second position of every row, so that
        // list needs at least two entries.
        Integer sqlType = (Integer)this.fieldDataTypes.get(1);
        DataType dataType = DataType.fromSqlType(sqlType);
        Iterator iterator = this.entryentity.iterator();

        while(iterator.hasNext()) {
            List<Object> objects = (List)iterator.next();
            // Every value is converted to that one data type before lookup, so grouping compares
            // converted values rather than the raw parsed JSON values.
            Object key = DataType.convertValue(dataType, objects.get(1));
            List<String> measureList = (List)result.get(key);
            if (measureList == null) {
                measureList = new ArrayList(6);
            }

            ((List)measureList).add(objects.get(0).toString());
            // Putting an existing list back stores the same reference again, so the first and
            // later rows for a key share one path.
            result.put(key, measureList);
        }

        return result;
    }
}
