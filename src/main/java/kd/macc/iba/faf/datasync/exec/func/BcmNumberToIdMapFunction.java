/*
 * Map step that rewrites the dimension columns of each row from member numbers to member ids. The
 * constructor finds the columns whose names are keys of importDimensionMap, records their
 * positions, and retypes those columns to long in the result layout. map then converts each
 * recorded cell through that dimension's numberToId and leaves every other column as it is.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.exec.impl.BcmSyncDimension;

/**
 * 合并报表维度成员编号换为成员 id（维度列转为长整型）；没有对应成员的编号为空
 */
public class BcmNumberToIdMapFunction extends MapFunction {

    private static final long serialVersionUID = -7302981656347690424L;

    private final RowMeta resultRowMeta;

    private final Map<String, BcmSyncDimension> importDimensionMap;

    private final List<Integer> indexes = new ArrayList<>();

    public BcmNumberToIdMapFunction(RowMeta rowMeta, Map<String, BcmSyncDimension> importDimensionMap) {
        this.importDimensionMap = importDimensionMap;
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (importDimensionMap.containsKey(fields[i].getName())) {
                indexes.add(i);
                fields[i] = new Field(fields[i].getName(), DataType.LongType);
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX rowX) {
        for (int index : indexes) {
            BcmSyncDimension dimension = importDimensionMap.get(resultRowMeta.getField(index).getName());
            Object number = rowX.get(index);
            // The cell is replaced inside the same row object. A null number stays null and is
            // never looked up.
            rowX.set(index, number == null ? null : DataType.LongType.convertValue(dimension.numberToId(number.toString())));
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
