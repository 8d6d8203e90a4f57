/*
 * Join function that keeps every left column and appends the columns described by a
 * FAFJoinLinkInfo. The constructor builds the result layout once: left fields in order, then link
 * fields, then sub-link fields, each in its map's insertion order. join copies the left values and
 * fills each appended column from the right row, starting at the right row's second value,
 * converted to that column's type.
 */
package kd.macc.iba.faf.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 关联函数：左侧行加上右侧行带出的关联字段（见 FAFJoinLinkInfo）；左连接未关联到时关联字段为空
 */
public class FAFJoinLinkFunction extends JoinFunction {

    private static final long serialVersionUID = 5126208848186567213L;

    private final int leftCount;

    private final int linkCount;

    private final RowMeta resultRowMeta;

    public FAFJoinLinkFunction(RowMeta leftRowMeta, FAFJoinLinkInfo joinLinkInfo) {
        List<Field> fields = new ArrayList<>();
        for (Field field : leftRowMeta.getFields()) {
            fields.add(field);
        }
        for (Map.Entry<String, DataType> link : joinLinkInfo.getLinkFields().entrySet()) {
            fields.add(new Field(link.getKey(), link.getValue()));
        }
        for (Map.Entry<String, DataType> link : joinLinkInfo.getSubLinkFields().entrySet()) {
            fields.add(new Field(link.getKey(), link.getValue()));
        }
        this.leftCount = leftRowMeta.getFieldCount();
        // Counts link and sub-link fields together, so both maps are read from the right row in
        // one run.
        this.linkCount = fields.size() - leftCount;
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX join(RowX left, RowX right) {
        RowX result = new RowX(leftCount + linkCount);
        for (int i = 0; i < leftCount; i++) {
            result.set(i, left.get(i));
        }
        for (int i = 0; i < linkCount; i++) {
            // Right value 0 is the right key and is skipped, so result column leftCount + i takes
            // right value i + 1. An unmatched left row (right is null) or a short right row gives
            // null, e.g. a right row of 3 values fills two appended columns and leaves the rest
            // null.
            Object value = right == null || i + 1 >= right.values().length ? null : right.get(i + 1);
            result.set(leftCount + i, resultRowMeta.getField(leftCount + i).getDataType().convertValue(value));
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
