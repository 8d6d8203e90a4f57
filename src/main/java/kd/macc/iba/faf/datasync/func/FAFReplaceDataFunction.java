/*
 * Writes the looked-up reference attribute column useField into a dimension column, changing the
 * row in place. map returns the row unchanged when the target is not a column. For a multi-class
 * dimension, the value becomes null on rows whose trimmed type differs from the dimension's source
 * entity.
 */
package kd.macc.iba.faf.datasync.func;

import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;

/**
 * 引用属性取值：维度（关联键 "维度$id" 去掉 "$id"）取关联到的引用记录的属性值；
 * 多类别基础资料时只有类型为维度来源实体的行取值，其他行置为空值
 */
public class FAFReplaceDataFunction extends MapFunction {

    private static final long serialVersionUID = -8785366051546325616L;

    private final String useField;

    private final String targetField;

    private final RowMeta rowMeta;

    private final MultiClassDimensionInfo multiClassInfo;

    public FAFReplaceDataFunction(String useField, String key, RowMeta rowMeta, MultiClassDimensionInfo multiClassInfo) {
        this.useField = useField;
        // The target is the key up to its first "$", so "dept$id" gives "dept", and a key without
        // "$" is used whole.
        this.targetField = key.contains("$") ? key.substring(0, key.indexOf('$')) : key;
        this.rowMeta = rowMeta;
        this.multiClassInfo = multiClassInfo;
    }

    @Override
    public RowX map(RowX rowX) {
        if (rowMeta.getFieldIndex(targetField, false) < 0) {
            return rowX;
        }
        // Strict lookup, so useField must be a column of rowMeta.
        Object value = rowX.get(rowMeta.getFieldIndex(useField));
        if (multiClassInfo != null) {
            Object type = rowX.get(rowMeta.getFieldIndex(multiClassInfo.getItemClassTypeAlias()));
            if (!Objects.equals(multiClassInfo.getTargetFieldEntity(), type == null ? null : type.toString().trim())) {
                value = null;
            }
        }
        FAFDataSyncUtil.setRowXValue(rowX, targetField, value, rowMeta);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
