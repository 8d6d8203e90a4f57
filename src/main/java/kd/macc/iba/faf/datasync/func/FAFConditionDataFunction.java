/*
 * Sets a dimension column to null on each row where its condition fails. The constructor wraps
 * each DimConditionDTO's condition as {"filter": condition} JSON and parses it once into a
 * CalculateCondition. map evaluates the conditions in list order against the row with the DTO's
 * field map, changes the row in place and returns it.
 */
package kd.macc.iba.faf.datasync.func;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.DimConditionDTO;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.ConditionExecutor;

/**
 * 维度条件：条件不成立的行，该维度置为空值
 */
public class FAFConditionDataFunction extends MapFunction {

    private static final long serialVersionUID = -2700612574785950575L;

    private final RowMeta rowMeta;

    private final List<DimConditionDTO> dimConditionDTOS;

    /**
     * Index i holds the parsed condition of dimConditionDTOS entry i. map relies on this pairing.
     */
    private final List<CalculateCondition> conditions = new ArrayList<>();

    public FAFConditionDataFunction(RowMeta rowMeta, List<DimConditionDTO> dimConditionDTOS) {
        this.rowMeta = rowMeta;
        this.dimConditionDTOS = dimConditionDTOS;
        for (DimConditionDTO dto : dimConditionDTOS) {
            conditions.add(new CalculateCondition(null, JSON.toJSONString(Collections.singletonMap("filter", dto.getCondition()))));
        }
    }

    @Override
    public RowX map(RowX rowX) {
        for (int i = 0; i < dimConditionDTOS.size(); i++) {
            DimConditionDTO dto = dimConditionDTOS.get(i);
            // Each failing condition clears only its own dimension, and the other dimensions keep
            // their values.
            if (!ConditionExecutor.exeCondition(rowX, conditions.get(i), rowMeta, dto.getFieldMap())) {
                FAFDataSyncUtil.setRowXValue(rowX, dto.getDimensionNumber(), null, rowMeta);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
