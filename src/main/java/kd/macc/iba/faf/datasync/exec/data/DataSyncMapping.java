/*
 * Reads a mapping base data object whose entry rows pair comma-joined source values with
 * comma-joined target values, and turns them into lookups. getRows picks, for one target
 * dimension, the target value at that dimension's position in targetdim. The public methods
 * convert texts with each source dimension's type and the target's type. Source dimensions must be
 * set in the order of the source values, because values are matched by position.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.enums.DimensionTypeEnum;

/**
 * 维度映射关系（iba_mappingrelationship）：源维度值组合映射到目标维度值。
 * 映射行（entryentity）的 sourcevalue 按源维度顺序以逗号连接，targetvalue 按目标维度顺序以逗号连接。
 */
public class DataSyncMapping extends DataSync {

    private static final long serialVersionUID = -2536414317566862531L;

    /**
     * 目标维度编号
     */
    private final String targetNumber;

    /**
     * Empty by default. getSourceToTargetRows then keeps every source value as trimmed text, and
     * mappingParams gives empty maps.
     */
    private List<DataSyncDimension> sourceDimensions = Collections.emptyList();

    public DataSyncMapping(DynamicObject dynamic, String targetNumber) {
        super(dynamic);
        this.targetNumber = targetNumber;
    }

    public List<DataSyncDimension> getSourceDimensions() {
        return sourceDimensions;
    }

    public void setSourceDimensions(List<DataSyncDimension> sourceDimensions) {
        this.sourceDimensions = sourceDimensions;
    }

    /**
     * 映射所读的源字段，与源维度顺序一致
     */
    public List<String> getSourceFields() {
        List<String> fields = new ArrayList<>(sourceDimensions.size());
        for (DataSyncDimension dimension : sourceDimensions) {
            // Same choice as createSyncTransfer: the flexible field if set, else the source field.
            fields.add(dimension.getFlexField() != null ? dimension.getFlexField().getFlexfield() : dimension.getSourceNumber());
        }
        return fields;
    }

    /**
     * 目标维度值在 idSet 中的映射行，每行给出各源维度（按源字段）的值
     */
    public List<Map<String, Object>> mappingParams(String fieldNumber, Set<Long> idSet) {
        List<Map<String, Object>> list = new ArrayList<>();
        DataType targetType = getTargetDataType(fieldNumber);
        for (String[][] row : getRows(fieldNumber)) {
            // Rows whose target is null or not in idSet are skipped. Example: target text "12"
            // with idSet containing 12 is kept. A target that is neither a number nor numeric text
            // makes toLong throw.
            Object target = convert(targetType, row[1][0]);
            if (target == null || !idSet.contains(toLong(target))) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>(sourceDimensions.size());
            // Stops at the shorter of the source dimensions and the source values, so missing
            // values leave their keys out.
            for (int i = 0; i < sourceDimensions.size() && i < row[0].length; i++) {
                DataSyncDimension dimension = sourceDimensions.get(i);
                map.put(dimension.getSourceNumber(), convert(dimension.getDataType(), row[0][i]));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 源值组合（见 toKey）到目标值
     */
    public Map<String, Object> getS_sourceToTarget() {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<List<Object>, Object> row : getSourceToTargetRows().entrySet()) {
            // Only the key form changes; order and targets come from getSourceToTargetRows.
            map.put(toKey(row.getKey()), row.getValue());
        }
        return map;
    }

    /**
     * 映射行：源值组合（按源维度顺序）到目标值
     */
    public Map<List<Object>, Object> getSourceToTargetRows() {
        // Keeps entry order. A repeated source combination keeps the last target, since put
        // replaces it.
        Map<List<Object>, Object> map = new LinkedHashMap<>();
        DataType targetType = getTargetDataType(targetNumber);
        for (String[][] row : getRows(targetNumber)) {
            List<Object> values = new ArrayList<>(row[0].length);
            for (int i = 0; i < row[0].length; i++) {
                // Values beyond the source dimensions stay as trimmed text.
                DataType type = i < sourceDimensions.size() ? sourceDimensions.get(i).getDataType() : null;
                values.add(convert(type, row[0][i]));
            }
            map.put(values, convert(targetType, row[1][0]));
        }
        return map;
    }

    /**
     * 源值组合的键：各值的文本以分号结尾相连，如 [1, "A"] 为 "1;A;"
     */
    public static String toKey(List<Object> values) {
        StringBuilder key = new StringBuilder();
        for (Object value : values) {
            // A null value appends the text null, and an empty list gives an empty key.
            key.append(value).append(';');
        }
        return key.toString();
    }

    /**
     * 映射行：{源值数组, {该目标维度的值}}
     */
    private List<String[][]> getRows(String fieldNumber) {
        int targetIndex = getTargetIndex(fieldNumber);
        DynamicObjectCollection entries = dynamic.getDynamicObjectCollection("entryentity");
        List<String[][]> rows = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            String sourceValue = entry.getString("sourcevalue");
            // Empty target text gives no values, so the row is skipped below.
            String[] targetValues = StringUtils.isEmpty(entry.getString("targetvalue")) ? new String[0] : entry.getString("targetvalue").split(",");
            // Rows with no source text, or too few target values for this dimension, are skipped.
            // Example: targetvalue "7,9" gives 9 at index 1, and index 2 skips the row.
            if (sourceValue == null || targetIndex >= targetValues.length) {
                continue;
            }
            // Only the target text is trimmed here; source texts are trimmed later by convert.
            rows.add(new String[][]{sourceValue.split(","), {targetValues[targetIndex].trim()}});
        }
        return rows;
    }

    private int getTargetIndex(String fieldNumber) {
        DynamicObjectCollection targetdim = dynamic.getDynamicObjectCollection("targetdim");
        for (int i = 0; i < targetdim.size(); i++) {
            if (Objects.equals(fieldNumber, targetdim.get(i).getString("fbasedataid.number"))) {
                return i;
            }
        }
        // A target dimension not found in targetdim falls back to the first position.
        return 0;
    }

    private DataType getTargetDataType(String fieldNumber) {
        for (DynamicObject target : dynamic.getDynamicObjectCollection("targetdim")) {
            if (Objects.equals(fieldNumber, target.getString("fbasedataid.number"))) {
                return FAFDataSyncUtil.getDimensionDataType(DimensionTypeEnum.getEnum(target.getString("fbasedataid.dimensiontype")));
            }
        }
        // A target dimension not found in targetdim is read as a long.
        return DataType.LongType;
    }

    private static Object convert(DataType type, String value) {
        String text = value == null ? null : value.trim();
        // Without a type the trimmed text is returned; null stays null.
        return type == null ? text : DataType.convertValue(type, text);
    }

    private static Long toLong(Object value) {
        // Non-number values are parsed from their text, and non-numeric text throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
