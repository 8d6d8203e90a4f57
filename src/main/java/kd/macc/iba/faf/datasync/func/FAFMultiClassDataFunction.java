/*
 * Sets a multi-class base-data dimension to null on rows whose type column does not name the
 * dimension's source entity. The constructor keeps only infos whose type alias and target field
 * both exist in rowMeta, so map can use strict lookups without a missing-column check. Rows are
 * changed in place.
 */
package kd.macc.iba.faf.datasync.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;

/**
 * 多类别基础资料维度：类型字段不是维度来源实体的行，该维度置为空值
 */
public class FAFMultiClassDataFunction extends MapFunction {

    private static final long serialVersionUID = 8542230069426104364L;

    private final RowMeta rowMeta;

    private final List<MultiClassDimensionInfo> infos = new ArrayList<>();

    public FAFMultiClassDataFunction(RowMeta rowMeta, List<MultiClassDimensionInfo> multiClassDimensionInfoList) {
        this.rowMeta = rowMeta;
        for (MultiClassDimensionInfo info : multiClassDimensionInfoList) {
            if (rowMeta.getFieldIndex(info.getItemClassTypeAlias(), false) >= 0
                    && rowMeta.getFieldIndex(info.getTargetField(), false) >= 0) {
                infos.add(info);
            }
        }
    }

    @Override
    public RowX map(RowX rowX) {
        for (MultiClassDimensionInfo info : infos) {
            Object type = rowX.get(rowMeta.getFieldIndex(info.getItemClassTypeAlias()));
            // The type is trimmed before the comparison. A null type keeps the value only when the
            // info's target entity is also null.
            if (!Objects.equals(info.getTargetFieldEntity(), type == null ? null : type.toString().trim())) {
                FAFDataSyncUtil.setRowXValue(rowX, info.getTargetField(), null, rowMeta);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
