/*
 * Rounds measure columns to the scale configured for each measure of an analysis model. The
 * constructor loads the model from cache, collects its measure numbers, gets their scales from
 * FAFMeasureHelper, and turns them into a map from column index to scale. map rounds each column
 * found in the row HALF_UP, turning non-BigDecimal values, including null, into BigDecimal. The
 * schema is unchanged.
 */
package kd.macc.iba.faf.dataquery.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.helper.FAFMeasureHelper;

/**
 * 报表精度处理
 */
public class FAFReportPrecisionFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    // key:字段索引，value:精度
    private final Map<Integer, Integer> precisionMap;

    public FAFReportPrecisionFunction(final RowMeta rowMeta, Long anaModelId) {
        this.setSourceRowMeta(rowMeta);
        // 批量获取度量精度，key:度量，value:精度
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "iba_analysismodel");
        // Each measure_entry row must reference a measure; a missing one fails here.
        List<String> measureNumberList = analysisModel.getDynamicObjectCollection("measure_entry")
                .stream()
                .map(x -> x.getDynamicObject("measure").getString("number"))
                .collect(Collectors.toList());
        // Measure number to decimal scale.
        Map<String, Integer> measureScaleMap = FAFMeasureHelper.getMeasureScaleMap(analysisModel.getLong("analysis_system_id"), measureNumberList);
        // 不在行中的度量索引都为 -1，重复键保留第一个
        this.precisionMap = measureScaleMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> this.sourceRowMeta.getFieldIndex(entry.getKey(), false), Map.Entry::getValue,
                        (first, second) -> first));
    }

    @Override
    public Object[] map(Row row) {
        final Object[] rowValues = ((AbstractRow) row).values();
        if (this.precisionMap != null) {
            for (final Map.Entry<Integer, Integer> entry : this.precisionMap.entrySet()) {
                final Integer index = entry.getKey();
                // Skips the entry that collects measures absent from this row.
                if (index == -1)
                    continue;

                if (rowValues[index] instanceof BigDecimal) {
                    // HALF_UP example: 1.2345 at scale 2 gives 1.23, while 1.235 gives 1.24.
                    rowValues[index] = ((BigDecimal) rowValues[index]).setScale(entry.getValue(), RoundingMode.HALF_UP);
                } else {
                    // Null becomes zero at the target scale, e.g. 0.00 for scale 2; text that is
                    // not a number throws NumberFormatException out of map.
                    rowValues[index] = new BigDecimal(rowValues[index] == null ? "0" : rowValues[index].toString())
                            .setScale(entry.getValue(), RoundingMode.HALF_UP);
                }
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
