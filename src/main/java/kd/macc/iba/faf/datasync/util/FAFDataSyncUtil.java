/*
 * Static helpers shared by the sync code. One group tracks task status messages in a distributed
 * cache under "IBA|" plus the task ID; an "error" message is kept until forceCover replaces it.
 * Another group builds RowMeta structures from entity fields, optionally adding extra virtual
 * fields. The value helpers setRowXValue, addRowXValue and getBigDecimal coerce raw values to a
 * field's DataType and share the same money parsing rules. getDimensionDataType maps dimension
 * types to field data types.
 */
package kd.macc.iba.faf.datasync.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.cache.DistributeCache;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.enums.DimensionTypeEnum;

public class FAFDataSyncUtil {
    private static final Log logger = LogFactory.getLog(FAFDataSyncUtil.class);
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own "yyyy-MM-dd" instance.
     */
    protected static ThreadLocal<SimpleDateFormat> threadLocal = ThreadLocal.withInitial(() -> {
        return new SimpleDateFormat("yyyy-MM-dd");
    });

    /**
     * 更新缓存中执行的任务失败异常打印消息
     *
     * @param cache
     * @param syncTaskId
     * @param message
     */
    public static void updateCacheErrorMessage(DistributeCache cache, Long syncTaskId, String message) {
        // Overwrites any earlier message. The "error" prefix is what the other update methods
        // check before writing.
        cache.put("IBA|" + syncTaskId, "error:" + message);
    }
    
    /**
     * 更新缓存中执行任务的成功/警告/...日志打印消息
     * @param cache
     * @param syncTaskId
     * @param message
     * @param forceCover 强制覆盖，可覆盖错误消息
     */
    public static void updateCacheSuccessMessage(DistributeCache cache, Long syncTaskId, String message,
        boolean forceCover) {
        String cacheMessage = cache.get("IBA|" + syncTaskId);
        // forceCover lets a success message replace an existing error message.
        if (!forceCover && cacheMessage != null && cacheMessage.startsWith("error")) {
            // 若错误消息已存在，则不覆盖。
            return;
        }
        cache.put("IBA|" + syncTaskId, "success:" + message);
    }
    
    /**
     * Writes the message without a prefix and keeps any existing error message.
     */
    public static void updateCacheMessage(DistributeCache cache, Long syncTaskId, String message) {
        String cacheMessage = cache.get("IBA|" + syncTaskId);
        if (cacheMessage != null && cacheMessage.startsWith("error")) {
            // 若错误消息已存在，则不覆盖。
            return;
        }
        cache.put("IBA|" + syncTaskId, message);
    }
    
    /**
     * 获取分析模型的RowMeta
     * @param analysisModelEntity
     * @param fieldSet
     * @return
     */
    public static RowMeta getModelRowMeta(String analysisModelEntity, Set<String> fieldSet) {
        // Field names are joined with commas in the Set's iteration order, which decides the
        // column order of the meta.
        String fields = String.join(",", fieldSet);
        return ORM.create().createRowMeta(analysisModelEntity, fields);
    }

    /**
     * 获取同步模型表的RowMeta
     * @param modelId
     * @return
     */
    public static RowMeta getDetailModelRowMeta(Long modelId) {
        // Both the entity and the selected fields come from the sync model.
        DataSyncModel syncModel = BusinessDynamicFactory.createDataSyncModel(modelId);
        String selectFields = syncModel.getSelectFields();
        return ORM.create().createRowMeta(syncModel.getEntitynumber_d(), selectFields);
    }

    /**
     * 获取同步模型表的RowMeta--增加虚拟字段
     * @param modelId
     * @return
     */
    public static RowMeta getDetailModelRowMeta(Long modelId, Map<String,String> virtualMap) {
        DataSyncModel syncModel = BusinessDynamicFactory.createDataSyncModel(modelId);
        String selectFields = syncModel.getSelectFields();
        RowMeta rowMeta = ORM.create().createRowMeta(syncModel.getEntitynumber_d(), selectFields);
        List<Field> newFieldList = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        Set<String> collect = newFieldList.stream().map(Field::getName).collect(Collectors.toSet());
        // The check comes after the base meta is built, so a null or empty map returns the plain
        // ORM meta.
        if(virtualMap==null||virtualMap.isEmpty()){
            return rowMeta;
        }
        for (Map.Entry<String, String> entry : virtualMap.entrySet()) {
            // A virtual field is added only if no field of that name exists. Its type comes from
            // getDimensionDataType, which returns null when the enum lookup gives null.
            if(!collect.contains(entry.getKey())){
                newFieldList.add(new Field(entry.getKey(), getDimensionDataType(DimensionTypeEnum.getEnum(entry.getValue()))));
            }
        }
        // Builds a new meta with the original fields first and the virtual fields after them, so
        // existing indexes stay valid.
        return new RowMeta(newFieldList.toArray(new Field[0]));
    }

    /**
     * 对处理过程要写入字段赋值
     * @param result
     * @param key
     * @param value
     * @param newRowMeta
     * @return
     */
    public static RowX setRowXValue(RowX result, String key, Object value, RowMeta newRowMeta){
        // Variant that logs parse errors instead of throwing them.
        return setRowXValue(result, key, value, newRowMeta, false);
    }

    /**
     * 对处理过程要写入字段赋值
     * @param result
     * @param key
     * @param value
     * @param newRowMeta
     * @return
     */
    public static RowX setRowXValue(RowX result, String key, Object value, RowMeta newRowMeta, boolean throwException){
        // A null key leaves the row unchanged.
        if(key == null){
            return result;
        }
        Field field=newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        if (DataType.StringType.equals(dataType)) {
            if (value == null) {
                // A null string is stored as a single space, not an empty string.
                value = " ";
            }
            result.set(newRowMeta.getFieldIndex(key), value.toString());
        } else if (DataType.LongType.equals(dataType)) {
            try {
                if (value == null) {
                    value = 0L;
                }
                if(value instanceof Long){
                    result.set(newRowMeta.getFieldIndex(key),value);
                }else {
                    result.set(newRowMeta.getFieldIndex(key), Long.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
                logger.info("[MACC-FAF] NumberFormatException "+e.getMessage() + value);
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            if(value instanceof BigDecimal){
                result.set(newRowMeta.getFieldIndex(key),value);
            }else {
                try {
                    // Full-width and ASCII commas are stripped, so "1,234.5" becomes 1234.5. Text
                    // containing "%" is divided by 100, so "12.5%" becomes 0.125. Blank text
                    // becomes 0.
                    String valueString = value.toString().replace("，", "").replace(",","");// 去掉中文的逗号,，去掉英文逗号,
                    if (valueString.contains("%")) {
                        valueString = valueString.replace("%","");
                        BigDecimal percent = new BigDecimal(valueString.trim()).movePointLeft(2);
                        result.set(newRowMeta.getFieldIndex(key),percent);
                    }else {
                        valueString = StringUtils.isBlank(valueString) ? "0" : valueString;
                        BigDecimal bigDecimal = new BigDecimal(valueString);
                        result.set(newRowMeta.getFieldIndex(key),bigDecimal);
                    }
                } catch (Exception e) {
                    // Only this BigDecimal branch can throw, and only when throwException is set.
                    // The other branches always just log.
                    if (throwException) {
                        throw new KDBizException("TEMPPORARY BigDecimalType dataFormatException");
                    }
                    logger.info("[MACC-FAF] parseException "+e.getMessage() + value);
                }
                
            }
        } else if (DataType.IntegerType.equals(dataType)) {
            try {
                if (value == null) {
                    value = 0;
                }
                if(value instanceof Integer){
                    result.set(newRowMeta.getFieldIndex(key),value);
                }else {
                    result.set(newRowMeta.getFieldIndex(key), Integer.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
                logger.info("[MACC-FAF] NumberFormatException "+e.getMessage() + value);
            }
        } else if (DataType.TimestampType.equals(dataType)) {
            // A null timestamp is stored explicitly as null instead of a default value.
            if (value == null) {
                result.set(newRowMeta.getFieldIndex(key), null);
                return result;
            }
            if(value instanceof Date){
                result.set(newRowMeta.getFieldIndex(key),value);
            }else {
                try {
                    // The text is parsed as yyyy-MM-dd. On failure the error is logged and the
                    // field is left unchanged.
                    Date date = threadLocal.get().parse(value.toString());
                    result.set(newRowMeta.getFieldIndex(key), date);
                } catch (ParseException e) {
                    logger.info("[MACC-FAF] parseException "+e.getMessage() + value);
                }
            }
        } else {
            // Any other data type is stored exactly as given, with no conversion.
            result.set(newRowMeta.getFieldIndex(key), value);
        }
        return result;
    }

    /**
     * 安全获取货币值，
     * @param value
     * @return
     */
    public static BigDecimal getBigDecimal(Object value, boolean throwException) {
        // Uses the same comma and percent rules as setRowXValue. Null, and unparsable text when
        // not throwing, both give ZERO.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            String valueString = value.toString().replace("，", "").replace(",", "");// 去掉中文的逗号,，去掉英文逗号,
            if (valueString.contains("%")) {
                valueString = valueString.replace("%", "");
                return new BigDecimal(valueString.trim()).movePointLeft(2);
            } else {
                valueString = StringUtils.isBlank(valueString) ? "0" : valueString;
                return new BigDecimal(valueString);
            }
        } catch (Exception e) {
            if (throwException) {
                throw new KDBizException("TEMPPORARY BigDecimalType dataFormatException");
            }
            logger.info("[MACC-FAF] parseException "+e.getMessage() + value);
        }
        return BigDecimal.ZERO;
    }
    
    /**
     * 累计金额
     * @param result
     * @param key
     * @param value
     * @param newRowMeta
     * @return
     */
    public static RowX addRowXValue(RowX result, String key, Object value, RowMeta newRowMeta){
        // Only BigDecimal fields are changed; calls on other field types are ignored. An existing
        // null counts as zero, so existing 10 plus "2,5" (which becomes 25) gives 35. Unlike
        // setRowXValue, a parse failure here always throws.
        if(key == null){
            return result;
        }
        Field field=newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        
        if (DataType.BigDecimalType.equals(dataType)) {
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            int fieldIndex = newRowMeta.getFieldIndex(key);
            BigDecimal originalValue = result.getBigDecimal(fieldIndex) == null ? BigDecimal.ZERO:result.getBigDecimal(fieldIndex);
            if(value instanceof BigDecimal){
                result.set(fieldIndex,originalValue.add((BigDecimal)value));
            }else {
                try {
                    String valueString = value.toString().replace("，", "").replace(",","");// 去掉中文的逗号,，去掉英文逗号,
                    if (valueString.contains("%")) {
                        valueString = valueString.replace("%","");
                        BigDecimal percent = new BigDecimal(valueString.trim()).movePointLeft(2);
                        result.set(fieldIndex,originalValue.add(percent));
                    }else {
                        valueString = StringUtils.isBlank(valueString) ? "0" : valueString;
                        BigDecimal bigDecimal = new BigDecimal(valueString);
                        result.set(fieldIndex,originalValue.add(bigDecimal));
                    }
                } catch (Exception e) {
                    logger.info("[MACC-FAF] Exception "+e.getMessage() + value);
                    throw new KDBizException(e.getMessage());
                }

            }
        }
        return result;
    }
    
    
    


    /**
     * 根据维度获取维度数据类型（查询算法引擎字段）
     * @param dimensionTypeEnum
     * @return
     */
    public static DataType getDimensionDataType(DimensionTypeEnum dimensionTypeEnum) {
        // A null type gives a null DataType. DATABASE, ASSISTANTDATA and PERIOD map to Long, DATE
        // maps to DateType, and every other type maps to String.
        if (dimensionTypeEnum == null) {
            return null;
        }
        switch (dimensionTypeEnum) {
            case DATABASE:
            case ASSISTANTDATA:
            case PERIOD:
                return DataType.LongType;
            case DATE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
