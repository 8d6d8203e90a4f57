/*
 * Describes, for one target field of the model, how its value is obtained from the source rows;
 * the transfer type code decides which of the other fields apply. fieldName and dataType are fixed
 * by the constructor, and every other field is filled through setters. The mapping list and map
 * default to empty collections rather than null, unless a setter replaces them.
 * MultiEntryClearMapFunction reads getSourceFieldName from these objects to find source columns in
 * a row layout.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.macc.iba.faf.datasync.model.Col2RowDTO;

/**
 * 取数转换：目标字段（维度或度量）的值如何从源数据得到。
 * 转换方式：1-取源字段，2-映射，3-常量，4-条件，6-引用字段的属性，7-列转行，A-虚拟维度（取源字段，写明细前移除）
 */
public class DataSyncTransfer implements Serializable {

    private static final long serialVersionUID = 7365298730915364817L;

    /**
     * Name of the target column; it cannot change after construction, and neither can dataType.
     */
    private final String fieldName;

    private final DataType dataType;

    /**
     * Holds the code as a string, for example "2" for a mapping or "A" for a virtual dimension.
     */
    private String transferType;

    /**
     * The single source column read when the target takes a source field directly.
     * MultiEntryClearMapFunction also looks this name up in the row layout.
     */
    private String sourceFieldName;

    /**
     * 映射的源字段，依次组成映射的键
     */
    private List<String> sourceFields = Collections.emptyList();

    /**
     * 映射：源字段值组合（DataSyncMapping.toKey）到目标值
     */
    private Map<String, Object> s_sourceToTarget = Collections.emptyMap();

    /**
     * Reference field whose property is read, used together with sourceRefFieldEntityname.
     */
    private String sourceRefField;

    private String sourceRefFieldEntityname;

    /**
     * Constant for the constant type. It is stored untyped, and dataType describes the target
     * column it goes into.
     */
    private Object value;

    /**
     * Condition for the conditional type, kept as text.
     */
    private String condition;

    private String dataSourceEntityNumber;

    /**
     * Settings for the column-to-row type.
     */
    private Col2RowDTO col2RowDTO;

    private String sourceFieldTypePropName;

    private String targetFieldEntityname;

    /**
     * Only the target name and its type are required here; transferType and all type-specific
     * fields stay null until they are set.
     */
    public DataSyncTransfer(String fieldName, DataType dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public List<String> getSourceFields() {
        return sourceFields;
    }

    public void setSourceFields(List<String> sourceFields) {
        this.sourceFields = sourceFields;
    }

    public Map<String, Object> getS_sourceToTarget() {
        return s_sourceToTarget;
    }

    public void setS_sourceToTarget(Map<String, Object> s_sourceToTarget) {
        this.s_sourceToTarget = s_sourceToTarget;
    }

    public String getSourceRefField() {
        return sourceRefField;
    }

    public void setSourceRefField(String sourceRefField) {
        this.sourceRefField = sourceRefField;
    }

    public String getSourceRefFieldEntityname() {
        return sourceRefFieldEntityname;
    }

    public void setSourceRefFieldEntityname(String sourceRefFieldEntityname) {
        this.sourceRefFieldEntityname = sourceRefFieldEntityname;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getDataSourceEntityNumber() {
        return dataSourceEntityNumber;
    }

    public void setDataSourceEntityNumber(String dataSourceEntityNumber) {
        this.dataSourceEntityNumber = dataSourceEntityNumber;
    }

    public Col2RowDTO getCol2RowDTO() {
        return col2RowDTO;
    }

    public void setCol2RowDTO(Col2RowDTO col2RowDTO) {
        this.col2RowDTO = col2RowDTO;
    }

    public String getSourceFieldTypePropName() {
        return sourceFieldTypePropName;
    }

    public void setSourceFieldTypePropName(String sourceFieldTypePropName) {
        this.sourceFieldTypePropName = sourceFieldTypePropName;
    }

    public String getTargetFieldEntityname() {
        return targetFieldEntityname;
    }

    public void setTargetFieldEntityname(String targetFieldEntityname) {
        this.targetFieldEntityname = targetFieldEntityname;
    }
}
