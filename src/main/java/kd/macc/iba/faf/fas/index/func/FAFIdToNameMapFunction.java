/*
 * Replaces dimension ids with names row by row. The constructor finds each column whose name is a
 * key of namesMap, except the column named by orgNumber. It keeps that column's id-to-name map
 * under its column number and retypes the column as string. map looks up each such value: an id
 * with no name becomes its toString text, and null stays null.
 */
package kd.macc.iba.faf.fas.index.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 维度值由id换为名称（轻分析取数用）。组织列保留id；没有名称的id保留为文本。
 */
public class FAFIdToNameMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    /**
     * 列号 -> {id -> 名称}
     */
    private final Map<Integer, Map<Object, String>> indexNames = new HashMap<>();

    public FAFIdToNameMapFunction(RowMeta rowMeta, String orgNumber, Map<String, Map<Object, String>> namesMap) {
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            newFields[i] = fields[i].copy();
            String name = fields[i].getName();
            // The org column is skipped even when namesMap has an entry for it, so it keeps its
            // ids and its original type.
            if (namesMap.containsKey(name) && !name.equals(orgNumber)) {
                indexNames.put(i, namesMap.get(name));
                newFields[i].setDataType(DataType.StringType);
            }
        }
        this.resultRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX map(RowX row) {
        for (Map.Entry<Integer, Map<Object, String>> entry : indexNames.entrySet()) {
            Object id = row.get(entry.getKey());
            if (id != null) {
                String name = entry.getValue().get(id);
                row.set(entry.getKey(), name != null ? name : id.toString());
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
