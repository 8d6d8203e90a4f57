/*
 * Cleans dataset rows without changing the row meta. A null cell in a dimension column receives
 * that dimension's field default value. Any String longer than 255 characters is cut to its first
 * 255. The column-to-default map is built once, from each dimension number's index in the row
 * meta.
 */
package kd.macc.iba.faf.bservice.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.bservice.system.Dimension;

public class DimensionNullToDefaultValueMapFunc extends MapFunction {

    private static final long serialVersionUID = 7682950528914095895L;

    private final RowMeta rowMeta;

    private final Map<Integer, Object> defaultValueMap;

    public DimensionNullToDefaultValueMapFunc(RowMeta rowMeta, List<Dimension> dimensions) {
        this.rowMeta = rowMeta;
        // 维度字段赋予默认值
        defaultValueMap = new HashMap<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            // The key is the column index of the dimension's number, so every null in that column
            // is replaced by this default.
            defaultValueMap.put(rowMeta.getFieldIndex(dimension.getNumber(), true), dimension.getFieldDefaultValue());
        }
    }

    @Override
    public RowX map(RowX rowX) {
        Object[] values = rowX.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                // Columns with no dimension have no map entry, so get returns null and the cell
                // stays null.
                rowX.set(i, defaultValueMap.get(i));
            }
            // For example, a 300-character string is stored as its first 255 characters.
            if (values[i] instanceof String && ((String) values[i]).length() > 255) {
                rowX.set(i, ((String) values[i]).substring(0, 255));
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
