/*
 * Checks multidimensional (EPM and BCM) fetch schemes and opens connections to their cubes. Both
 * validation methods collect one tip per failing scheme instead of stopping at the first. They
 * join the tips with line breaks, so an empty string means nothing to report.
 */
package kd.macc.iba.faf.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.faf.dto.OlapDataExtractingDTO;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.enums.OlapFromServiceEnum;
import kd.macc.iba.faf.helper.FAFSyncDataSchemeHelper;

/**
 * 多维服务（预算、合并报表的多维库）
 */
public class KdOlapServerHelper {

    /**
     * 到多维库的连接（未打开）
     */
    public static OlapConnection getOlapConnection(String cubeCatelog, OlapFromServiceEnum dataSourceTypeEnum) {
        return new OlapConnection(cubeCatelog);
    }

    /**
     * 模型启用的预算、合并报表取数方案须与数据源的导入来源一致；返回不一致的提示，一致时为空
     */
    public static String validateSyncSchemaInTypeOfEpmOrBcm(long modelId) {
        // Only enabled schemes of this model whose data source type is EPM or BCM are checked.
        QFilter qFilter = new QFilter("analysismodel", "=", modelId).and("enable", "=", "1")
                .and("datasource.datasource_type", "in", new String[]{DataSourceTypeEnum.EPM.getCode(), DataSourceTypeEnum.BCM.getCode()});
        List<String> tips = new ArrayList<>();
        for (DynamicObject schema : QueryServiceHelper.query("iba_syncdataschema", "id,number", qFilter.toArray())) {
            try {
                // validModelMatchDataSource reports a mismatch by throwing KDBizException, which
                // becomes a tip prefixed with the scheme number, e.g. "S001: message"; other
                // exceptions propagate.
                BusinessDynamicObjectFactory.createDataSyncSchema(schema.getLong("id")).validModelMatchDataSource();
            } catch (KDBizException e) {
                tips.add(schema.getString("number") + ": " + e.getMessage());
            }
        }
        return String.join("\n", tips);
    }

    /**
     * 多维取数方案中组织或期间没有映射到多维成员时的提示（不阻止取数）；没有时为空
     */
    public static String checkValidateOlapQuery(DataExtractingDTO dto, DynamicObjectCollection dataSchemeDynColl) {
        List<String> tips = new ArrayList<>();
        for (DynamicObject schema : dataSchemeDynColl) {
            DataSourceTypeEnum type = DataSourceTypeEnum.getEnum(schema.getString("datasource.datasource_type"));
            // Other data source types are skipped here, so the collection may mix types.
            if (type != DataSourceTypeEnum.EPM && type != DataSourceTypeEnum.BCM) {
                continue;
            }
            try {
                OlapDataExtractingDTO extractingDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(schema.getLong("id"),
                        dto.getOrgIdSet(), dto.getPeriodIdSet());
                // The values must be built before checkExtractingOlapData reads them.
                extractingDTO.buildExtractingValues();
                if (!checkExtractingOlapData(extractingDTO, dto)) {
                    tips.add(String.format(ResManager.loadKDString("取数方案（ID：%s）的组织或期间没有对应的多维成员。", "KdOlapServerHelper_0", "macc-faf-business"), schema.getLong("id")));
                }
            } catch (KDBizException e) {
                // A scheme that fails while its query is built contributes its error text as the
                // tip, and the loop goes on to the next scheme.
                tips.add(e.getMessage());
            }
        }
        return String.join("\n", tips);
    }

    /**
     * 要取的多维成员不为空：组织和期间都映射到了成员
     */
    public static boolean checkExtractingOlapData(OlapDataExtractingDTO extractingDTO, DataExtractingDTO dataExtractingDTO) {
        // A null DataExtractingDTO skips the org check; a present one with no orgs fails at once.
        if (dataExtractingDTO != null && (dataExtractingDTO.getOrgIdSet() == null || dataExtractingDTO.getOrgIdSet().isEmpty())) {
            return false;
        }
        // Any dimension with no members fails the check, and so does a map with no dimensions at
        // all; e.g. {org: [A], period: []} gives false.
        for (Set<String> members : extractingDTO.getExtractingValues().values()) {
            if (members.isEmpty()) {
                return false;
            }
        }
        return !extractingDTO.getExtractingValues().isEmpty();
    }
}
