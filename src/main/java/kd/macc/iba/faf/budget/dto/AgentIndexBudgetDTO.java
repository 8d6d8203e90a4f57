/*
 * Carries one budget index dimension column between services as a serializable bean with no logic
 * beyond getters and setters.
 */
package kd.macc.iba.faf.budget.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 指标预算的一个维度列：维度主键、编码、名称、维度类型及按类型的来源（基础资料、辅助资料类别、枚举值）
 */
public class AgentIndexBudgetDTO implements Serializable {

    /**
     * Kept fixed so that copies serialized earlier can still be read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Long rather than long, so an unset id stays null instead of 0.
     */
    private Long pkId;
    private String number;
    private String name;
    private String type;
    private String baseDataSourceNumber;
    private Long assistantDataTypeId;
    /**
     * The setter stores and the getter returns the same map reference, so changes made by a caller
     * show through here.
     */
    private Map<String, String> enumMap;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public void setBaseDataSourceNumber(String baseDataSourceNumber) {
        this.baseDataSourceNumber = baseDataSourceNumber;
    }

    public Long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public void setAssistantDataTypeId(Long assistantDataTypeId) {
        this.assistantDataTypeId = assistantDataTypeId;
    }

    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    public void setEnumMap(Map<String, String> enumMap) {
        this.enumMap = enumMap;
    }
}
