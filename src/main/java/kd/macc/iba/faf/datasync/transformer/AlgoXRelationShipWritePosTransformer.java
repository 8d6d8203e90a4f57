/*
 * Fills the target dimension fields of a row in place by looking up each mapping relationship with
 * the row's own source dimension values. The build method turns the relationship list into three
 * parallel arrays that share the relationship's position: a key-to-value map, the source read
 * indexes and the target field index. For each relationship, convert builds the key from the row,
 * looks up the value and writes it through FAFDataSyncUtil.setRowXValue, which coerces it to the
 * field's type. The same RowMeta is used for both reading and writing, so sources and targets must
 * be fields of one row.
 */
package kd.macc.iba.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.dto.MappingRelationShipDTO;

public class AlgoXRelationShipWritePosTransformer implements Serializable {
    /**
     * mappingDimDetails的index
     */
    private Map<String, Object>[] outputRelationShipValueIndexMap;
    /**
     * Per relationship, the indexes of its source dimension fields that exist in the row meta. The
     * slot stays null for a null relationship.
     */
    private ArrayList<Integer>[] srcFieldValueReadIndexs;
    /**
     * Per relationship, the index of the target dimension field in the same row meta.
     */
    private Integer[] targetIndexArrays;

    private AlgoXRelationShipWritePosTransformer() {

    }

    /**
     * 组装分录转单据的转换类
     * @param mappingRelationShipDTOs 关系映射结构
     * @param rowMeta 源表结构
     * @return AlgoXRelationShipWritePosTransformer
     */
    public static AlgoXRelationShipWritePosTransformer buildTransformer( List<MappingRelationShipDTO> mappingRelationShipDTOs, RowMeta rowMeta) {
        if (CollectionUtils.isEmpty(mappingRelationShipDTOs) || rowMeta == null) {
            // Returns null, not an empty instance, so callers must check the result before calling
            // convert.
            return null;
        }
        AlgoXRelationShipWritePosTransformer transformer = new AlgoXRelationShipWritePosTransformer();
        Map<String, Object>[] outputDynPropIndexMap = new LinkedHashMap[mappingRelationShipDTOs.size()];// 动态实体字段value对应新表index
        Integer[] targetIndexArrays = new Integer[mappingRelationShipDTOs.size()];
        transformer.outputRelationShipValueIndexMap = outputDynPropIndexMap;
        transformer.targetIndexArrays = targetIndexArrays;
        transformer.srcFieldValueReadIndexs = new ArrayList[mappingRelationShipDTOs.size()];
        for (int i = 0; i< mappingRelationShipDTOs.size(); i++) {
            MappingRelationShipDTO relationShipDTO =mappingRelationShipDTOs.get(i);
            if (relationShipDTO == null) {
                continue;
            }
            Map<List<Object>, Object> dimMembersIdMapping = relationShipDTO.getDimMembersIdMapping();
            Map<String, Object> outputPropIndexMap = new LinkedHashMap<>(dimMembersIdMapping.size());
            targetIndexArrays[i] = rowMeta.getFieldIndex(relationShipDTO.getTargetDimensionNumber());
            for (Map.Entry<List<Object>, Object> listObjectEntry : dimMembersIdMapping.entrySet()) {
                // Key form matches convert: each member followed by ';', so [100, 200] becomes
                // "100;200;".
                StringBuilder keyBuf = new StringBuilder();
                for (Object object : listObjectEntry.getKey()) {
                    keyBuf.append(object).append(";");
                }
                outputPropIndexMap.put(keyBuf.toString(), listObjectEntry.getValue());
            }
            outputDynPropIndexMap[i] = outputPropIndexMap;
            ArrayList<Integer> srcFieldValueReadIndex = new ArrayList<>(relationShipDTO.getSourceDimensionNumbers().size());
            for (String sourceDimensionNumber : relationShipDTO.getSourceDimensionNumbers()) {
                int fieldIndex = rowMeta.getFieldIndex(sourceDimensionNumber);
                //分录上没这个字段，说明分录上没有这个源维度，就不做处理
                if (fieldIndex == -1) {
                    continue;
                }
                srcFieldValueReadIndex.add(fieldIndex);
            }
            transformer.srcFieldValueReadIndexs[i] = srcFieldValueReadIndex;
        }
        return transformer;
    }

    public boolean convert(RowX outputTargetRow, RowMeta rowMeta){
        boolean result = true;
        for (int i = 0 ; i < targetIndexArrays.length;i++) {
            List<Integer> readIdxList;
            if ((readIdxList = srcFieldValueReadIndexs[i]) == null || CollectionUtils.isEmpty(readIdxList)) {
                result = false;
                if (readIdxList == null) {
                    continue;
                }
            }
            StringBuilder keyBuf = new StringBuilder();
            for(int j = 0; j < readIdxList.size(); ++j) {
                int readIdx = readIdxList.get(j);
                Field field = rowMeta.getField(readIdx);
                // A null Long or Integer field contributes "0;" and any other null contributes
                // just ";". For example, a null Long followed by "X" gives "0;X;".
                if (outputTargetRow.get(readIdx) == null) {
                    if (field.getDataType().equals(DataType.LongType) || field.getDataType().equals(DataType.IntegerType)) {
                        keyBuf.append("0").append(';');
                    } else {
                        keyBuf.append(';');
                    }
                } else {
                    keyBuf.append(outputTargetRow.get(readIdx)).append(';');
                }
            }
            Object value = outputRelationShipValueIndexMap[i].get(keyBuf.toString());
            // A missing or empty value only marks the result false. The loop still writes it and
            // moves on, so one failed relationship does not stop the others.
            if (value == null || StringUtils.isEmpty(value.toString())){
                result = false;
            }
            // 目标单据维度字段
            Field field = rowMeta.getField(targetIndexArrays[i]);
            // The target is written by field name, so setRowXValue turns a null value into " " or
            // zero depending on the field type.
            FAFDataSyncUtil.setRowXValue(outputTargetRow, field.getName(), value, rowMeta);
        }
        return result;
    }


}
