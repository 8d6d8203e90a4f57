/*
 * Turns each source row into a row of the get-value model. The new row has one column per
 * GetVDimensionSync in list order, followed by one BigDecimal column per entry of qingIndexMap,
 * which maps a source field name to a target field name. The constructor writes the source and
 * target column positions into each GetVDimensionSync, so those shared objects are changed and
 * must not be reused with a different layout. map builds a fresh row and lets each dimension
 * transfer its own value. It then copies the index values as BigDecimal.
 */
package kd.macc.iba.faf.bservice.getv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class GetVDimensionMapFunc extends MapFunction {

    private static final long serialVersionUID = 124597773128990152L;
    private final RowMeta resultRowMeta;

    private final List<? extends GetVDimensionSync> getVDimensions;

    /**
     * Maps a result column position to the source column position of that index value.
     */
    private final Map<Integer, Integer> indexMap;

    /**
     * 将来源行转换为取值模型的维度字段及指标值字段
     *
     * @param rowMeta
     * @param getVDimensions
     * @param qingIndexMap
     */
    public GetVDimensionMapFunc(RowMeta rowMeta, List<? extends GetVDimensionSync> getVDimensions, Map<String, String> qingIndexMap) {

        // One counter covers both parts. With 3 dimensions and 2 indexes, the dimensions take
        // positions 0–2 and the indexes take 3 and 4.
        int pos = 0;
        List<Field> list = new ArrayList<>(getVDimensions.size() + 1);
        for (GetVDimensionSync getVDimension : getVDimensions) {
            getVDimension.setSourceFieldIndex(rowMeta.getFieldIndex(getVDimension.getSourceDimensionNumber(), true));
            getVDimension.setTargetFieldIndex(pos++);
            list.add(getVDimension.getDimension().createField());
        }

        // The order of the index columns is fixed here by qingIndexMap's iteration order and
        // stored in indexMap, so map never depends on that order.
        Set<Map.Entry<String, String>> entries = qingIndexMap.entrySet();
        indexMap = new HashMap<>(qingIndexMap.size());
        for (Map.Entry<String, String> entry : entries) {
            //指标值字段，转为BigDecimal类型
            indexMap.put(pos++, rowMeta.getFieldIndex(entry.getKey(), true));
            list.add(new Field(entry.getValue(), DataType.BigDecimalType));
        }

        resultRowMeta = new RowMeta(list.toArray(new Field[0]));
        this.getVDimensions = getVDimensions;
    }

    @Override
    public RowX map(RowX row) {
        // A new row sized to the result meta is made for each input row; the source row is not
        // changed.
        RowX resultRowX = new RowX(resultRowMeta.getFieldCount());
        for (GetVDimensionSync getVDimension : getVDimensions) {
            getVDimension.transfer(row, resultRowX);
        }
        Set<Map.Entry<Integer, Integer>> entries = indexMap.entrySet();
        for (Map.Entry<Integer, Integer> entry : entries) {
            resultRowX.set(entry.getKey(), row.getBigDecimal(entry.getValue()));
        }
        return resultRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
