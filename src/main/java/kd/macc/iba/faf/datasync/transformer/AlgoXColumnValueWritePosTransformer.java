/*
 * Pivots source rows into output columns. The values of the chosen source fields are joined into a
 * key such as "A;B;", and that key picks one target column of the output row, which receives the
 * row's FMONEY value. The build method works out the source read indexes and the
 * key-to-target-column map once. After that, convert is called for each source row and adds
 * amounts into the same output row. An instance built from empty or null input has no read
 * indexes.
 */
package kd.macc.iba.faf.datasync.transformer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;

/**
 * 动态实体---》算法引擎，值多字段转换单字段，
 */
public class AlgoXColumnValueWritePosTransformer implements Serializable {
    /**
     * 字段元数据的index
     */
    private  Map<String,Integer> outputRowIndexMap;
    /**
     * Indexes of the transTypeFields in the source row, in list order. Keys in outputRowIndexMap
     * only match if their element order follows this same order.
     */
    private ArrayList<Integer> srcFieldValueReadIndexs;
    /**
     * Index of FMONEY in the source row meta. It is the only value that convert copies or adds.
     */
    private int fMoneyIndex;

    protected AlgoXColumnValueWritePosTransformer() {

    }

    /**
     * 组装多转单的转换类
     * @param newRowMeta
     * @param rowMeta
     * @param transforFieldIndexMap
     * @param transTypeFields
     * @return
     */
    public static AlgoXColumnValueWritePosTransformer buildMulToSingleFieldTransformer(RowMeta newRowMeta, RowMeta rowMeta, Map<List<String>, String> transforFieldIndexMap, List<String> transTypeFields){
        if (CollectionUtils.isEmpty(transTypeFields) ||transforFieldIndexMap==null || newRowMeta == null || rowMeta == null) {
            return new AlgoXColumnValueWritePosTransformer();
        }
        AlgoXColumnValueWritePosTransformer transformer = new AlgoXColumnValueWritePosTransformer();
        transformer.fMoneyIndex = rowMeta.getFieldIndex("FMONEY");

        // 初始化多转单映射数据
        if (!transforFieldIndexMap.isEmpty()) {
            Map<String, Integer> outputDynPropIndexMap = new LinkedHashMap<>(transforFieldIndexMap.size());// 动态实体字段value对应新表index
            transformer.outputRowIndexMap = outputDynPropIndexMap;
            for (Map.Entry<List<String>, String> entry : transforFieldIndexMap.entrySet()){
                List<String> srcKeyList;
                if ((srcKeyList = entry.getKey()) == null || srcKeyList.isEmpty()) {
                    continue;
                }
                // Each element is followed by ';', so ["A","B"] becomes "A;B;". This is the same
                // form convert builds from the row values.
                StringBuilder keyBuf = new StringBuilder();
                for (String k : srcKeyList) {
                    keyBuf.append(k).append(';');
                }
                // 多转单属性映射关系
                outputDynPropIndexMap.put(keyBuf.toString(), newRowMeta.getFieldIndex(entry.getValue()));
            }
        }else {
            transformer.outputRowIndexMap = new LinkedHashMap<>(0);
        }

        // 初始化转换字段源表的字段的顺序
        transformer.srcFieldValueReadIndexs = new ArrayList<>();
        for (String transTypeField : transTypeFields) {
            transformer.srcFieldValueReadIndexs.add(rowMeta.getFieldIndex(transTypeField));
        }
        return transformer;
    }

    /**
     * 数据转换
     * @param sourceRow
     * @param outputTargetRow
     * @return
     */
    public boolean convert(RowX sourceRow, RowX outputTargetRow){
        if (CollectionUtils.isEmpty(srcFieldValueReadIndexs)) {
            return false;
        }
        StringBuilder mappingSb = new StringBuilder();
        for (Integer readIndex : srcFieldValueReadIndexs) {
            // A null source value is appended as "null", so it only matches a mapping key that
            // contains that literal text.
            mappingSb.append(sourceRow.get(readIndex)).append(";");
        }
        Integer targetIndex = outputRowIndexMap.get(mappingSb.toString());
        // A row whose value combination has no mapping leaves the output unchanged but still
        // returns true.
        if (targetIndex != null) {
            // When both values are BigDecimal they are added, e.g. target 10 and FMONEY 5 gives
            // 15. Otherwise, for example while the target is still null, the target is replaced
            // with FMONEY, except that a null FMONEY keeps an existing BigDecimal sum.
            if (outputTargetRow.get(targetIndex) instanceof BigDecimal && sourceRow.get(fMoneyIndex) instanceof BigDecimal){
                outputTargetRow.set(targetIndex,((BigDecimal)outputTargetRow.get(targetIndex)).add((BigDecimal)sourceRow.get(fMoneyIndex)));
            }else if (!(outputTargetRow.get(targetIndex) instanceof BigDecimal) || sourceRow.get(fMoneyIndex) != null) {
                outputTargetRow.set(targetIndex,sourceRow.get(fMoneyIndex));
            }
        }
        return true;
    }


}
