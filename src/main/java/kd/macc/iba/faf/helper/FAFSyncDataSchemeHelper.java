/*
 * Builds the multidimensional extraction request of a data-fetch scheme whose data source is a
 * budget (EPM) or consolidation (BCM) system. The scheme is loaded from cache; its analysis model
 * gives the org and period dimension numbers through a DataSyncModel, and its data source gives
 * the cube (modelnum) and the service type. Its two entry lists then give the source dimensions
 * and, for each measure column, the dimension members to read. Any other scheme yields null.
 */
package kd.macc.iba.faf.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.dto.OlapDataExtractingDTO;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.enums.OlapFromServiceEnum;

/**
 * 取数方案
 */
public class FAFSyncDataSchemeHelper {

    /**
     * 预算、合并报表数据源的取数方案的多维取数内容；其他数据源为 null。
     * 多维库为数据源的 modelnum；来源维度（选取方式 1）的源字段为多维维度；
     * 度量字段（measurefield）写作 "维度=成员,维度=成员"。
     */
    public static OlapDataExtractingDTO buildOlapDataExtractingDTO(Long schemaId, Set<Long> orgIds, Set<Long> periodIds) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(schemaId, "iba_syncdataschema");
        // A missing scheme, or one without a data source, returns null, the same as a non-OLAP
        // source.
        if (schema == null || schema.getDynamicObject("datasource") == null) {
            return null;
        }
        DynamicObject datasource = schema.getDynamicObject("datasource");
        DataSourceTypeEnum type = DataSourceTypeEnum.getEnum(datasource.getString("datasource_type"));
        if (type != DataSourceTypeEnum.EPM && type != DataSourceTypeEnum.BCM) {
            return null;
        }
        // The model comes from analysismodel_id, the same value that is stored as the DTO's model
        // id.
        DataSyncModel model = BusinessDynamicObjectFactory.createDataSyncModel(schema.getLong("analysismodel_id"));
        OlapDataExtractingDTO dto = new OlapDataExtractingDTO();
        dto.setSchemaId(schemaId);
        dto.setModelId(schema.getLong("analysismodel_id"));
        dto.setCatalog(datasource.getString("modelnum"));
        // Only EPM and BCM get this far, so the two branches cover every case.
        dto.setServiceType(type == DataSourceTypeEnum.EPM ? OlapFromServiceEnum.EPM : OlapFromServiceEnum.BCM);
        dto.setOrgNumber(model.getOrgNumber());
        dto.setPeriodNumber(model.getPeriodNumber());
        dto.setOrgIds(orgIds);
        dto.setPeriodIds(periodIds);
        for (DynamicObject entry : schema.getDynamicObjectCollection("dimensionmapentry")) {
            if ("1".equals(entry.getString("dimensionselecttype")) && StringUtils.isNotEmpty(entry.getString("dimensionfield"))) {
                dto.getSourceDims().add(entry.getString("dimensionfield"));
            }
        }
        for (DynamicObject entry : schema.getDynamicObjectCollection("measuremapentry")) {
            String measurefield = entry.getString("measurefield");
            if (StringUtils.isEmpty(measurefield)) {
                continue;
            }
            Map<String, String> members = new LinkedHashMap<>();
            // Example: "Account=A001, Scenario=Actual" gives Account→A001 and Scenario→Actual,
            // trimmed and kept in written order; a piece without exactly one "=", such as
            // "Account" or "a=b=c", is dropped.
            for (String pair : measurefield.split(",")) {
                String[] parts = pair.split("=");
                if (parts.length == 2) {
                    members.put(parts[0].trim(), parts[1].trim());
                }
            }
            // 度量列名同取数方案读取的源字段：合并报表为度量编号，预算为度量字段
            dto.getMeasureMembers().put(type == DataSourceTypeEnum.BCM ? entry.getDynamicObject("measure").getString("number") : measurefield, members);
        }
        return dto;
    }
}
