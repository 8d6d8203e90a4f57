/*
 * Adds one column to each row for every selected comparison type, computed from the current,
 * last-year and previous-period value columns of the same index. The constructor fixes the output
 * layout and the positions of the three value columns. map then copies the source row and fills
 * the new columns in type order.
 */
package kd.macc.iba.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.index.IComparison;

/**
 * 同环比：按指标的本期、上年同期、上期值，为每个所选的比较类型加一列（列名 FAFComparisonEnum.getFieldName）。
 * 增长率 = (本期 - 对比期) / |对比期|，对比期为空或 0 时为空；增减额 = 本期 - 对比期，空值按 0 计。
 */
public class FAFComparisonMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final int sourceCount;
    private final List<FAFComparisonEnum> types = new ArrayList<>();
    private final int currentIndex;
    private final int lastYearIndex;
    private final int lastPeriodIndex;
    private final int scale;

    public FAFComparisonMapFunction(RowMeta rowMeta, IComparison comparison) {
        this.sourceCount = rowMeta.getFieldCount();
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        // Duplicate codes, including "01" next to "C-01", add only one column; new columns follow
        // all source columns in order of first appearance.
        for (String code : comparison.getComparisonTypeList()) {
            FAFComparisonEnum type = FAFComparisonEnum.getEnum(code);
            if (!types.contains(type)) {
                types.add(type);
                fields.add(new Field(type.getFieldName(), DataType.BigDecimalType));
            }
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
        // A value column missing from the input gets a negative position, which value reads as
        // null. A rate on that base then becomes null, and a difference treats the base as zero.
        this.currentIndex = indexOf(rowMeta, comparison.getFieldName(FAFComparisonMetaEnum.NONE.getPrefix()));
        this.lastYearIndex = indexOf(rowMeta, comparison.getFieldName(FAFComparisonMetaEnum.LAST_YEAR.getPrefix()));
        this.lastPeriodIndex = indexOf(rowMeta, comparison.getFieldName(FAFComparisonMetaEnum.LAST_PERIOD.getPrefix()));
        this.scale = comparison.getScale();
    }

    private static int indexOf(RowMeta rowMeta, String fieldName) {
        return rowMeta.getFieldIndex(fieldName, false);
    }

    private static BigDecimal value(RowX row, int index) {
        return index < 0 ? null : row.getBigDecimal(index);
    }

    @Override
    public RowX map(RowX row) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < sourceCount; i++) {
            result.set(i, row.get(i));
        }
        BigDecimal current = value(row, currentIndex);
        BigDecimal lastYear = value(row, lastYearIndex);
        BigDecimal lastPeriod = value(row, lastPeriodIndex);
        for (int i = 0; i < types.size(); i++) {
            result.set(sourceCount + i, calculate(types.get(i), current, lastYear, lastPeriod));
        }
        return result;
    }

    private BigDecimal calculate(FAFComparisonEnum type, BigDecimal current, BigDecimal lastYear, BigDecimal lastPeriod) {
        switch (type) {
            case C_00:
                return current;
            case C_01:
                return rate(current, lastYear);
            case C_02:
                return diff(current, lastYear);
            case C_03:
                return rate(current, lastPeriod);
            case C_04:
                return diff(current, lastPeriod);
            case C_05:
                return lastYear;
            // Falls through to the previous-period value, which covers C_06.
            default:
                return lastPeriod;
        }
    }

    private static BigDecimal diff(BigDecimal current, BigDecimal base) {
        // The difference is null only when both sides are missing; otherwise a missing side counts
        // as zero, so current 5 with no base gives 5.
        if (current == null && base == null) {
            return null;
        }
        return (current == null ? BigDecimal.ZERO : current).subtract(base == null ? BigDecimal.ZERO : base);
    }

    private BigDecimal rate(BigDecimal current, BigDecimal base) {
        // A missing or zero base gives null. The divisor is the absolute base, so current -40
        // against base -50 gives 10 / 50 = 0.2 growth. At scale 2 the rate keeps 4 decimals: 120
        // against 100 gives 0.2000, and a missing current against 100 gives -1.0000.
        if (base == null || base.signum() == 0) {
            return null;
        }
        return diff(current, base).divide(base.abs(), scale + 2, RoundingMode.HALF_UP);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
