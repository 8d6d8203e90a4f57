/*
 * Converts selected columns of each row to target types given by DataServiceTypeEnum. The
 * constructor copies the input schema and retypes every field named in changeFieldTypeMap, so the
 * declared output types match the converted values. map then converts each non-null value of those
 * fields into the matching Java type, addressing fields by position. When a conversion fails, the
 * value is set to null, or, if throwException is set, the failure is logged and a KDBizException
 * naming the field is thrown, using fieldNameMap for the display name when one was given.
 */
package kd.macc.iba.faf.dataquery.func;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.macc.iba.enums.DataServiceTypeEnum;

/**
 * 数据类型转换
 */
public class FAFDataChangeFunction extends MapFunction {

    private final static Log logger = LogFactory.getLog(FAFDataChangeFunction.class);

    private static final long serialVersionUID = 1L;
    /**
     * Field name to target type; it must be non-null because the constructor looks up every field
     * in it without a null check.
     */
    private final Map<String, DataServiceTypeEnum> changeFieldTypeMap;
    /**
     * Field name to display name, used only in the error message; when null the raw field name is
     * shown.
     */
    private Map<String, String> fieldNameMap;
    /**
     * Pattern for string input in the DATE and DATETIME cases; the text needs both date and time
     * parts, so a date-only string fails to parse.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * When false, conversion failures quietly null the value instead of stopping the query.
     */
    private boolean throwException = false;

    public FAFDataChangeFunction(final RowMeta rowMeta, final Map<String, DataServiceTypeEnum> changeFieldTypeMap,
                                 Map<String, String> fieldNameMap, boolean throwException) {
        // The delegated constructor builds the retyped schema first; the error-handling settings
        // are assigned only afterwards.
        this(rowMeta, changeFieldTypeMap);
        this.fieldNameMap = fieldNameMap;
        this.throwException = throwException;
    }

    public FAFDataChangeFunction(final RowMeta rowMeta, final Map<String, DataServiceTypeEnum> changeFieldTypeMap) {
        this.changeFieldTypeMap = changeFieldTypeMap;

        final Field[] fields = rowMeta.getFields();
        final List<Field> fieldsList = new ArrayList<>(10);
        for (Field field : fields) {
            // Only the copy is retyped, and fields are appended in input order, so output
            // positions equal input positions.
            final Field copyfield = field.copy();
            final String name = copyfield.getName();
            // 对字段的类型设置
            if (changeFieldTypeMap.get(name) != null) {
                // A constant without a case here keeps the field's original type.
                switch (changeFieldTypeMap.get(name)) {
                    case STRING:
                        copyfield.setDataType(DataType.StringType);
                        break;
                    case INT:
                        copyfield.setDataType(DataType.IntegerType);
                        break;
                    case NUMBER:
                        copyfield.setDataType(DataType.BigDecimalType);
                        break;
                    case DATE:
                        copyfield.setDataType(DataType.DateType);
                        break;
                    case DATETIME:
                        copyfield.setDataType(DataType.TimestampType);
                        break;
                    case BOOLEAN:
                        copyfield.setDataType(DataType.BooleanType);
                        break;
                }
            }

            fieldsList.add(copyfield);
        }

        // sourceRowMeta therefore describes the output schema, and map reads field names from it
        // by the same positions as the incoming values.
        this.setSourceRowMeta(new RowMeta(fieldsList.toArray(new Field[0])));
    }

    @Override
    public Object[] map(final Row row) {
        // The row's value array is converted in place and returned.
        final Object[] rowValues = ((AbstractRow) row).values();
        // 对字段的值做类型转换
        if (changeFieldTypeMap != null && !changeFieldTypeMap.isEmpty()) {
            Field[] fields = sourceRowMeta.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String name = field.getName();
                if (changeFieldTypeMap.get(name) != null) {
                    Object rowValue = rowValues[i];
                    // Null stays null for every target type.
                    if (rowValue != null) {
                        try {
                            switch (changeFieldTypeMap.get(name)) {
                                case STRING:
                                    rowValues[i] = rowValue.toString();
                                    break;
                                case INT:
                                    // Parsing goes through toString, so a decimal such as 3.0
                                    // gives the text "3.0", which parseInt rejects, sending it to
                                    // the catch.
                                    rowValues[i] = Integer.parseInt(rowValue.toString());
                                    break;
                                case NUMBER:
                                    rowValues[i] = new BigDecimal(rowValue.toString());
                                    break;
                                case DATE:
                                    LocalDateTime localDate;
                                    // Timestamp values are converted directly; any other value
                                    // must match formatter as text.
                                    if (rowValues[i] instanceof Timestamp) {
                                        localDate = ((Timestamp) rowValues[i]).toLocalDateTime();
                                    } else {
                                        localDate = LocalDateTime.parse(rowValues[i].toString(), formatter);
                                    }
                                    // 日期格式更新到 0 时 0 分 。。 0 秒
                                    LocalDateTime with = localDate.with(LocalTime.of(0, 0, 0));
                                    // The midnight value is interpreted in the JVM default time
                                    // zone.
                                    rowValues[i] = Timestamp.from(with.atZone(ZoneId.systemDefault()).toInstant());
                                    break;
                                case DATETIME:
                                    // As in DATE, Timestamp values are converted directly; any
                                    // other value must match formatter exactly as text.
                                    LocalDateTime localDateTime;
                                    if (rowValues[i] instanceof Timestamp) {
                                        localDateTime = ((Timestamp) rowValues[i]).toLocalDateTime();
                                    } else {
                                        localDateTime = LocalDateTime.parse(rowValues[i].toString(), formatter);
                                    }
                                    rowValues[i] = Timestamp.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
                                    break;
                                case BOOLEAN:
                                    // parseBoolean yields true only for "true" in any letter case;
                                    // any other text, such as "1", becomes false without an error.
                                    rowValues[i] = Boolean.parseBoolean(rowValue.toString());
                                    break;
                            }
                        } catch (Exception e) {
                            if(throwException){
                                logger.error("macc-faf-dataservice FAFDataChangeFunction:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                                // The localized message gets the display name from fieldNameMap,
                                // or the raw name when no map was supplied; a map lacking the key
                                // puts null in the message.
                                throw new KDBizException(new ErrorCode("",String.format(
                                        ResManager.loadKDString("保存失败，“%S”字段的数据类型转换失败，请修改数据类型。","FAFDataChangeFunction_0",
                                                "macc-faf-business",new Object[0]),fieldNameMap==null?name:fieldNameMap.get(name))),e.getMessage(),e);
                            }
                            // 转换失败时置为空
                            rowValues[i] = null;
                        }
                    }
                }
            }
        }

        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
