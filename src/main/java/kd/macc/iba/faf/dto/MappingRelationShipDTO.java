/*
 * Holds one dimension mapping: the target dimension number, the source dimension numbers, and a
 * map from source member id combinations to the target member id, handed out live for callers to
 * fill.
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度映射关系：源维度值组合到目标维度值
 */
public class MappingRelationShipDTO implements Serializable {

    private static final long serialVersionUID = 4693360640416624396L;

    private final String targetDimensionNumber;

    private final List<String> sourceDimensionNumbers;

    /**
     * Keys are lists, equal only with the same elements in the same order; a list changed after it
     * is put in can no longer be found.
     */
    private final Map<List<Object>, Object> dimMembersIdMapping = new LinkedHashMap<>();

    public MappingRelationShipDTO(String targetDimensionNumber, List<String> sourceDimensionNumbers) {
        this.targetDimensionNumber = targetDimensionNumber;
        this.sourceDimensionNumbers = sourceDimensionNumbers;
    }

    public String getTargetDimensionNumber() {
        return targetDimensionNumber;
    }

    public List<String> getSourceDimensionNumbers() {
        return sourceDimensionNumbers;
    }

    public Map<List<Object>, Object> getDimMembersIdMapping() {
        return dimMembersIdMapping;
    }
}
