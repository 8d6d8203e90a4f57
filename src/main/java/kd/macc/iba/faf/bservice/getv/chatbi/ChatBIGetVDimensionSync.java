/*
 * Describes one getvalue dimension for ChatBI queries: it turns the dimension's in, not-in or
 * date-range values into a parameterized SQL condition and types the matching result column.
 * getWhereSQL picks the filter kind and stores the bound values in params, which ChatBIAPI reads
 * right after. Values of dimensions that reference another entity are translated through the link
 * field, so the query compares against that column rather than primary keys.
 */
package kd.macc.iba.faf.bservice.getv.chatbi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.macc.iba.faf.bservice.getv.GetVDimensionSync;
import kd.macc.iba.faf.designer.getv.GetVDimension;
import kd.macc.iba.faf.util.DateUtil;

public class ChatBIGetVDimensionSync extends GetVDimensionSync {
    private static final long serialVersionUID = 4225131084888766899L;

    // 存放sql表达式参数
    private List<Object> params;

    public ChatBIGetVDimensionSync(DynamicObject entry) {
        super(entry);
    }

    /**
     * The field is always named by the source dimension number, matching the column code returned
     * by the query; only its type depends on whether a link field is set.
     */
    public Field createLinkField() {
        String linkField = getLinkField();
        if (StringUtils.isEmpty(linkField)) {
            Field field = getDimension().createField();
            return new Field(getSourceDimensionNumber(), field.getDataType());
        }
        GetVDimension vDimension = getDimension();
        String targetEntityname = vDimension.getTargetEntityname();
        // With a link field, the type comes from the target entity's metadata for that field
        // instead of from the dimension's own field.
        RowMeta rowMeta = ORM.create().createRowMeta(targetEntityname, linkField);
        Field field = rowMeta.getField(linkField);
        return new Field(getSourceDimensionNumber(), field.getDataType());
    }

    /**
     * Precedence is in-values, then not-in values, then variables; only the first non-empty kind
     * is used. Returns null when none is set, and ChatBIAPI then adds no filter.
     */
    public String getWhereSQL() {
        // 等于本来就用in ，不用比较符
        if (inValues != null && inValues.length > 0) {
            // A date dimension always becomes a half-open range rather than an in list, so it needs
            // exactly two values.
            if (this.getDimension().getDimension().isDate()) {
                this.params = toBetweenAnd(inValues);
                return String.format(" %1$s >= ? and %1$s < ? ", getSourceDimensionNumber());
            }
            this.params = toChatBIValue(inValues);
            return buildwheresql(getSourceDimensionNumber(), "in", params.size());
        } else if (notInValues != null && notInValues.length > 0) {
            this.params = toChatBIValue(notInValues);
            return buildwheresql(getSourceDimensionNumber(), "not in", params.size());
        } else if (variableMap != null) {
            // 暂时不支持变量
            Object comparetype = variableMap.get("comparetype");
            // Any variable comparison fails the whole query with the compare type in the message.
            throw new KDBizException("not support this type : " + comparetype);
        }
        return null;
    }

    private List<Object> toBetweenAnd(Object[] inValues) {
        // 维度为日期时，该“维度值”属性保存的是一个开始日期与结束日期参数，且需要加上结束日期的 1 天
        if (inValues.length != 2) {
            throw new KDBizException(String.format("维度“%s”错误，时间类型维度入参必须为时间区间。", this.getDimension().getName()));
        }
        List<Object> valList = new ArrayList<>(2);
        valList.add(DataType.DateType.convertValue(inValues[0]));
        // The end bound moves one day forward and is exclusive, so a range D1..D2 binds
        // [D1, the day after D2) and the whole end day falls inside the range.
        valList.add(DateUtil.getNextDay((Date) DataType.DateType.convertValue(inValues[1]), 1));
        return valList;
    }

    // 构建占位符sql
    private String buildwheresql(String fieldKey, String sql, int size) {
        if (size == 0) {
            return "in".equals(sql) ? " 1 = 0 " : " 1 = 1 ";
        }
        List<String> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add("?");
        }
        // Example: fieldKey A, "not in", size 3 gives " A not in (?,?,?) "; the padding spaces
        // keep clauses separate when ChatBIAPI joins them.
        return String.format(" %1$s %2$s (" + String.join(",", list) + ") ", fieldKey, sql);
    }

    public List<Object> getParams() {
        return params;
    }

    private List<Object> toChatBIValue(Object[] inValues) {
        // 代表存在orm引用维度
        String targetEntityname = this.getDimension().getTargetEntityname();
        DataType dataType = this.getDimension().getDataType();
        List<Object> valList = new ArrayList<>(10);
        // With a target entity, each value is converted to the dimension's type, looked up by key
        // and replaced by its link-field value.
        if (StringUtils.isNotBlank(targetEntityname)) {
            String linkfield = getLinkField();
            for (Object inValue : inValues) {
                Object fieldValByPk = getFieldValByPk(targetEntityname, linkfield, dataType.convertValue(inValue));
                // Keys with no link value are dropped, so the placeholder count can be smaller
                // than the number of input values.
                if (fieldValByPk != null) {
                    // 多语言文本转为字符串
                    if (fieldValByPk instanceof ILocaleString) {
                        valList.add(String.valueOf(fieldValByPk));
                    } else {
                        valList.add(fieldValByPk);
                    }
                }
            }
        } else if (dataType == DataType.DateType) {
            // 日期类型按date转换
            for (Object inValue : inValues) {
                valList.add(DataType.DateType.convertValue(inValue));
            }
        } else {
            // 其余类型转成文本匹配
            for (Object inValue : inValues) {
                // Every other type is compared as its text form.
                valList.add(String.valueOf(inValue));
            }
        }
        return valList;
    }
}
