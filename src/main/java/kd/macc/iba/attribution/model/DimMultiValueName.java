/*
 * Pairs one dimension's number and name with several value/name pairs and can flatten them into
 * one DimSingleValueName per value. Each flattened item repeats the shared dimension number and
 * name.
 */
package kd.macc.iba.attribution.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个维值及其名称
 */
public class DimMultiValueName {
    /** 维编码 */
    private String dimNumber;
    /** 维名称 */
    private String dimName;
    /** 维值名称 */
    private List<DimValueName> valueNames;

    public DimMultiValueName(String dimNumber, String dimName, List<DimValueName> valueNames) {
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.valueNames = valueNames;
    }

    /** 转换为单维值及名称列表 */
    public List<DimSingleValueName> convertToSingleValueNames() {
        // Output keeps the order of valueNames; a null list gives an empty result, because
        // getValueNames creates and stores an empty list first.
        List<DimSingleValueName> singleValueNames = new ArrayList<>(this.getValueNames().size());
        for (DimValueName valueName : this.getValueNames()) {
            singleValueNames.add(new DimSingleValueName(this.dimNumber, valueName.getValue(), this.dimName,
                    valueName.getValueName()));
        }
        return singleValueNames;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public List<DimValueName> getValueNames() {
        // The lazily created list is stored, so later additions through the getter persist.
        if (this.valueNames == null) {
            this.valueNames = new ArrayList<>(16);
        }
        return valueNames;
    }

    public void setValueNames(List<DimValueName> valueNames) {
        this.valueNames = valueNames;
    }
}
