/*
 * Budget data source whose dimension ids are fetched from the budget service through the import
 * system id.
 */
package kd.macc.iba.faf.datasource.dynamic;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.datasource.DatasourceServiceHelper;

/**
 * 预算数据源：导入来源体系（importsystem）即预算体系
 */
public class EpmDataSource extends DataSource {

    private static final long serialVersionUID = 2512437213946785212L;

    public EpmDataSource(DynamicObject dynamic) {
        super(dynamic);
    }

    public Long getImportSystemId() {
        return dynamic.getLong("importsystem_id");
    }

    /**
     * 预算体系的全部维度
     */
    public Set<Long> getAllEpmDimensionIds() {
        // Calls the service on every use; nothing is cached here.
        return DatasourceServiceHelper.loadEpmDimensionIds(getImportSystemId());
    }
}
