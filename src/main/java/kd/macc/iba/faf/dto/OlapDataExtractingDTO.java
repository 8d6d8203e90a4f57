/*
 * Carries a multidimensional data fetch: which schema, model, catalog and service, the org and
 * period parameters, and the maps built from them. Callers set the ids and numbers and fill
 * sourceDims and measureMembers through their getters; buildExtractingValues then loads the schema
 * by schemaId and turns the org and period parameters into members per dimension in
 * extractingValues.
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.enums.OlapFromServiceEnum;

/**
 * 多维数据（预算、合并报表）的取数内容：取数方案、分析模型、多维库（catalog）及其服务，
 * 取来源维度的多维维度，度量对应的成员组合，及按组织、期间映射出的要取的成员（extractingValues）
 */
public class OlapDataExtractingDTO implements Serializable {

    private static final long serialVersionUID = -1130961209733417463L;

    private Long schemaId;

    private Long modelId;

    private String catalog;

    private OlapFromServiceEnum serviceType;

    private String orgNumber;

    private String periodNumber;

    /**
     * Insertion-ordered sets that the setters can replace outright; buildExtractingValues passes
     * them as they stand to the schema mapping.
     */
    private Set<Long> orgIds = new LinkedHashSet<>();

    private Set<Long> periodIds = new LinkedHashSet<>();

    /**
     * 多维维度，取数方案中以来源维度取值的维度的源字段
     */
    private final Set<String> sourceDims = new LinkedHashSet<>();

    /**
     * 度量字段（measurefield，如 "Account=A1"）到成员组合
     */
    private final Map<String, Map<String, String>> measureMembers = new LinkedHashMap<>();

    /**
     * 多维维度到要取的成员
     */
    private final Map<String, Set<String>> extractingValues = new LinkedHashMap<>();

    /**
     * 组织、期间参数按取数方案的映射换为多维成员
     */
    public void buildExtractingValues() {
        // Clearing first makes a second call rebuild from the current parameters instead of adding
        // to old members.
        extractingValues.clear();
        // schemaId must be set before this call, as the schema is loaded by it.
        DataSyncSchema<?> schema = BusinessDynamicObjectFactory.createDataSyncSchema(schemaId);
        // Org and period results go into the same map, so a dimension that both mappings return
        // gets the members of both.
        addExtractingValues(schema.mappingParams(orgNumber, orgIds));
        addExtractingValues(schema.mappingParams(periodNumber, periodIds));
    }

    private void addExtractingValues(List<Map<String, Object>> mapList) {
        // A mapping that returns null adds nothing.
        if (mapList == null) {
            return;
        }
        for (Map<String, Object> map : mapList) {
            for (Map.Entry<String, Object> member : map.entrySet()) {
                // Null members are skipped and the rest are kept as strings in first-seen order
                // without repeats; maps {Entity=101}, {Entity=102}, {Entity=101} give Entity ->
                // {"101", "102"}.
                if (member.getValue() != null) {
                    extractingValues.computeIfAbsent(member.getKey(), k -> new LinkedHashSet<>()).add(member.getValue().toString());
                }
            }
        }
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public OlapFromServiceEnum getServiceType() {
        return serviceType;
    }

    public void setServiceType(OlapFromServiceEnum serviceType) {
        this.serviceType = serviceType;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Set<String> getSourceDims() {
        return sourceDims;
    }

    public Map<String, Map<String, String>> getMeasureMembers() {
        return measureMembers;
    }

    public Map<String, Set<String>> getExtractingValues() {
        return extractingValues;
    }
}
