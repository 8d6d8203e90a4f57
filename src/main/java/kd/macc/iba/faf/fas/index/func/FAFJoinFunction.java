/*
 * Merges the left and right rows of a full join on the grouper fields into one row. The
 * constructor fixes the result layout once: grouper fields first, typed from the left side, then
 * left fields not yet named, then right fields not yet named. For each result column it keeps the
 * column number on each side, or -1. join takes the left value when it exists and is not null,
 * otherwise the right one, so a grouper column gets its value from the side that has one.
 */
package kd.macc.iba.faf.fas.index.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 按分组字段全连接两个结果集后合并一行：分组字段取有值的一侧，再接左侧其余字段、右侧其余字段
 * （右侧与左侧同名的字段不再重复）。
 */
public class FAFJoinFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    /**
     * 结果行各列的来源：[左侧列号, 右侧列号]，没有的一侧为 -1
     */
    private final int[][] sources;

    public FAFJoinFunction(RowMeta leftRowMeta, RowMeta rightRowMeta, String[] grouper) {
        Set<String> groupFields = new HashSet<>(Arrays.asList(grouper));
        List<Field> fields = new ArrayList<>();
        List<int[]> sourceList = new ArrayList<>();
        for (String group : grouper) {
            int left = leftRowMeta.getFieldIndex(group);
            fields.add(leftRowMeta.getField(left).copy());
            sourceList.add(new int[]{left, rightRowMeta.getFieldIndex(group)});
        }
        // names starts with the grouper fields, so they are not added twice, and a right field
        // named like a left one is dropped. For example, left [org, amt], right [org, amt, qty]
        // and grouper [org] give [org, amt, qty], with amt from the left unless that is null.
        Set<String> names = new HashSet<>(groupFields);
        for (int i = 0; i < leftRowMeta.getFieldCount(); i++) {
            Field field = leftRowMeta.getField(i);
            if (names.add(field.getName())) {
                fields.add(field.copy());
                sourceList.add(new int[]{i, -1});
            }
        }
        for (int i = 0; i < rightRowMeta.getFieldCount(); i++) {
            Field field = rightRowMeta.getField(i);
            if (names.add(field.getName())) {
                fields.add(field.copy());
                sourceList.add(new int[]{-1, i});
            }
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
        this.sources = sourceList.toArray(new int[0][]);
    }

    @Override
    public RowX join(RowX left, RowX right) {
        RowX row = new RowX(sources.length);
        for (int i = 0; i < sources.length; i++) {
            Object value = null;
            if (left != null && sources[i][0] >= 0) {
                value = left.get(sources[i][0]);
            }
            if (value == null && right != null && sources[i][1] >= 0) {
                value = right.get(sources[i][1]);
            }
            row.set(i, value);
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
