/*
 * Sync schema for an EPM data source that supplies no entity inputs of its own and limits which
 * dimension selection types can be chosen.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasource.dynamic.EpmDataSource;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.enums.DimensionSelectTypeEnum;

public class EpmSyncSchema extends NoEntitySyncSchema<EpmDataSource> {

    private static final long serialVersionUID = -2294932806082469384L;

    public EpmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        // An empty list means this schema contributes no ORM inputs.
        return Collections.emptyList();
    }

    @Override
    public List<ComboItem> getDimSelectTypeComboItems() {
        // Offers four selection types, in this order: source dimension, mapping, constant and
        // mapping dimension.
        return Arrays.asList(
            DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
            DimensionSelectTypeEnum.MAPPING.toComboItem(),
            DimensionSelectTypeEnum.CONSTANT.toComboItem(),
            DimensionSelectTypeEnum.MAPPING_DIM.toComboItem()
        );
    }
}
