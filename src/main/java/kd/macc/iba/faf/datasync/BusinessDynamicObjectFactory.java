/*
 * Builds data-sync configuration objects from either already-loaded DynamicObjects or their Long
 * primary keys. Every create method first goes through loadDynamicObject with its own entity name,
 * then wraps the row in a typed object. createDataSyncSchema chains these steps: it loads the
 * model and the data source by id, then picks a schema class from the data source's type. Loading
 * failures surface as KDBizException carrying the entity's display name.
 */
package kd.macc.iba.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasource.dynamic.BcmDataSource;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasource.dynamic.EntityDataSource;
import kd.macc.iba.faf.datasource.dynamic.EpmDataSource;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.BcmSyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.EntitySyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.EpmSyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.GlBalanceSyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.InvSyncSchema;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;

public class BusinessDynamicObjectFactory {

    /**
     * 加载动态实体对象
     *
     * @param dynamicObject 动态实体,也可以是动态实体的主键
     * @param entityName    对象类型
     */
    public static DynamicObject loadDynamicObject(Object dynamicObject, String entityName) {
        // A DynamicObject is returned as given, without checking that it belongs to entityName.
        if (dynamicObject instanceof DynamicObject) {
            return (DynamicObject) dynamicObject;
        }
        // Only a Long key triggers a cache load. Any other type, such as an Integer or String id,
        // or null, falls through to the "not exist or deleted" exception just like a missing
        // record.
        if (dynamicObject instanceof Long) {
            DynamicObject srcObj = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject, entityName);
            if (srcObj != null) {
                return srcObj;
            }
        }
        LocaleString displayName = EntityMetadataCache.getDataEntityType(entityName).getDisplayName();
        throw new KDBizException(String.format(ResManager.loadKDString("基础资料“%s”的数据不存在或被删除。", "BusinessDynamicObjectFactory_1", "macc-faf-business"), displayName.toString()));
    }

    /**
     * 获取数据源配置
     *
     * @param dataSource 数据源配置或数据源配置主键id
     */
    public static DataSource createDataSource(Object dataSource) {
        DynamicObject srcObj = loadDynamicObject(dataSource, "iba_datasourceconfig");
        // BCM and EPM get dedicated classes; every other type, including voucher and balance
        // types, is wrapped as an EntityDataSource.
        DataSourceTypeEnum sourceType = DataSourceTypeEnum.getEnum(srcObj.getString("datasource_type"));
        if (sourceType == DataSourceTypeEnum.BCM) {
            return new BcmDataSource(srcObj);
        }
        if (sourceType == DataSourceTypeEnum.EPM) {
            return new EpmDataSource(srcObj);
        }
        return new EntityDataSource(srcObj);
    }

    /**
     * 获取维度
     *
     * @param dimension 维度配置或维度配置主键id
     */
    public static DataSyncDimension createDataSyncDimension(Object dimension) {
        DynamicObject srcObj = loadDynamicObject(dimension, "iba_dimension");
        return new DataSyncDimension(srcObj);
    }

    /**
     * 获取分析模型配置
     *
     * @param analysismodel 分析模型配置或分析模型配置主键id
     */
    public static DataSyncModel createDataSyncModel(Object analysismodel) {
        DynamicObject srcObj = loadDynamicObject(analysismodel, "iba_analysismodel");
        return new DataSyncModel(srcObj);
    }

    /**
     * 获取数据同步方案配置
     *
     * @param dataSyncScheme 数据同步方案配置或数据同步方案配置主键id
     */
    public static <T extends DataSyncSchema<? extends DataSource>> T createDataSyncSchema(Object dataSyncScheme) {
        DynamicObject dataSyncSchemeData = loadDynamicObject(dataSyncScheme, "iba_syncdataschema");
        // A reference id of 0 is treated as unset and rejected here, before the model or data
        // source is loaded.
        long modelId = dataSyncSchemeData.getLong("analysismodel_id");
        long dataSourceId = dataSyncSchemeData.getLong("datasource_id");
        if (modelId == 0 || dataSourceId == 0) {
            throw new KDBizException(ResManager.loadKDString("数据源或分析模型为空。", "BusinessDynamicObjectFactory_0", "macc-faf-business"));
        }
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
        DataSource datasource = BusinessDynamicObjectFactory.createDataSource(dataSourceId);
        // The type is read from the constructed DataSource rather than from the scheme row, so it
        // matches the class chosen in createDataSource.
        DataSourceTypeEnum sourceType = datasource.getType();
        // VOUCHER, TEMPPORARY and BIZVOUCHER share EntitySyncSchema. Any type not listed here,
        // even one that createDataSource accepted as an EntityDataSource, reaches the exception
        // after the switch.
        switch (sourceType) {
            case EPM:
                return FAFUtils.cast(new EpmSyncSchema(dataSyncSchemeData, dataSyncModel, datasource));
            case BCM:
                return FAFUtils.cast(new BcmSyncSchema(dataSyncSchemeData, dataSyncModel, datasource));
            case VOUCHER:
            case TEMPPORARY:
            case BIZVOUCHER:
                return FAFUtils.cast(new EntitySyncSchema(dataSyncSchemeData, dataSyncModel, datasource));
            case INV_PERIODBALANCE:
                return FAFUtils.cast(new InvSyncSchema(dataSyncSchemeData, dataSyncModel, datasource));
            case GLBALANCE:
                return FAFUtils.cast(new GlBalanceSyncSchema(dataSyncSchemeData, dataSyncModel, datasource));
        }
        throw new KDBizException("not support datasource type. sourceType: " + sourceType);
    }
}
