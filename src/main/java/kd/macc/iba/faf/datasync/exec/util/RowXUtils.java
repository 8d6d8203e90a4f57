/*
 * Aligns date dimension columns with timestamp storage. dateTypeConvert finds the model's date
 * dimensions present in the dataset whose type is not already timestamp. It builds a new row
 * layout with those columns typed as timestamp, then maps each row through
 * DateToTimestampMapFunction to convert those values in place.
 */
package kd.macc.iba.faf.datasync.exec.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

/**
 * 算法引擎行的处理
 */
public class RowXUtils {

    /**
     * 模型的日期维度字段转为时间戳类型，与分析模型数据表的日期字段一致
     */
    public static DataSetX dateTypeConvert(DataSetX dataSetX, ModelBusinessDynamic modelDesigner) {
        RowMeta rowMeta = dataSetX.getRowMeta();
        List<Integer> indexes = new ArrayList<>();
        for (Dimension dimension : modelDesigner.getDimensions()) {
            int index = rowMeta.getFieldIndex(dimension.getNumber(), false);
            // Dimensions missing from the dataset, non-date dimensions and columns already typed
            // as timestamp are all left alone.
            if (index >= 0 && dimension.isDate() && rowMeta.getField(index).getDataType() != DataType.TimestampType) {
                indexes.add(index);
            }
        }
        if (indexes.isEmpty()) {
            // With nothing to convert, the dataset is returned as is, with no extra map step.
            return dataSetX;
        }
        Field[] fields = rowMeta.getFields();
        for (int index : indexes) {
            // Only the listed indexes are replaced, keeping names and positions, so every other
            // column keeps its type.
            fields[index] = new Field(fields[index].getName(), DataType.TimestampType);
        }
        RowMeta resultRowMeta = new RowMeta(fields);
        return dataSetX.map(new DateToTimestampMapFunction(resultRowMeta, indexes));
    }

    private static class DateToTimestampMapFunction extends MapFunction {

        private static final long serialVersionUID = 6095924620520983263L;

        private final RowMeta resultRowMeta;

        private final List<Integer> indexes;

        DateToTimestampMapFunction(RowMeta resultRowMeta, List<Integer> indexes) {
            this.resultRowMeta = resultRowMeta;
            this.indexes = indexes;
        }

        @Override
        public RowX map(RowX rowX) {
            for (int index : indexes) {
                // Rows are changed in place and returned. Only the listed indexes are converted,
                // matching the retyped columns of resultRowMeta.
                rowX.set(index, DataType.TimestampType.convertValue(rowX.get(index)));
            }
            return rowX;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultRowMeta;
        }
    }
}
