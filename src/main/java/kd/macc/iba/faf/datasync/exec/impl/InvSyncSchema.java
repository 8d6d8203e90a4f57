/*
 * Configures an inventory source for data sync. getSelectFields swaps quantity fields for their
 * balance columns and always adds endperiod. getInputs builds one OrmInput that keeps rows for the
 * requested orgs whose period covers the requested period. The extra dimensions map "id" to
 * sourcebillid and "period" to the model's period field. The combo overrides narrow the selectable
 * output types, dimension types and measure fields.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasource.dynamic.EntityDataSource;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.enums.DimensionSelectTypeEnum;
import kd.macc.iba.faf.enums.SelectTypeEnum;

public class InvSyncSchema extends EntitySyncSchema {

    private static final Log logger = LogFactory.getLog(InvSyncSchema.class);

    private static final long serialVersionUID = 9106478561375731167L;

    public InvSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // The LinkedHashMap keeps sourcebillid ahead of the period dimension.
        Map<String, DataSyncDimension> map = new LinkedHashMap<>();
        // id
        DataSyncDimension id = new DataSyncDimension("sourcebillid", DataType.LongType);
        id.setSourceNumber("id");
        map.put(id.getNumber(), id);
        //期间。iba_dimension的id
        DataSyncDimension syncDimension = new DataSyncDimension(syncModel.getPeriodField());
        syncDimension.setSourceNumber("period");
        map.put(syncDimension.getNumber(), syncDimension);

        return map;
    }

    /**
     * 查询字段，数量类字段取对应的结存字段，并附加结束期间
     */
    @Override
    public String getSelectFields() {
        // The LinkedHashSet keeps transfer order and drops repeats; for example, transfers "qty"
        // and "qty_bal" both yield a single "qty_bal" column.
        Set<String> selectFields = new LinkedHashSet<>();
        List<DataSyncTransfer> dataTransfers = getDataTransfers();
        for (DataSyncTransfer dataTransfer : dataTransfers) {
            String sourceFieldName = dataTransfer.getSourceFieldName();
            if (StringUtils.isNotEmpty(sourceFieldName)) {
                // Trace: transfers qty and price give "qty_bal,price,endperiod"; transfers with
                // empty source names are skipped.
                switch (sourceFieldName) {
                    case "qty": {
                        selectFields.add("qty_bal");
                        break;
                    }
                    case "baseqty": {
                        selectFields.add("baseqty_bal");
                        break;
                    }
                    case "qty2nd": {
                        selectFields.add("qty2nd_bal");
                        break;
                    }
                    default: {
                        selectFields.add(sourceFieldName);
                    }
                }
            }
        }
        // endperiod is always selected, so a schema with no usable transfers still queries
        // "endperiod".
        selectFields.add("endperiod");
        return String.join(",", selectFields);
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        Integer periodInteger = params.getPeriodInteger();
        // Without a period integer no input is built, and an empty list is returned.
        if (null == periodInteger) {
            logger.info("[faf] inv sync empty");
            return Collections.emptyList();
        }
        List<QFilter> qFilters = ((EntityDataSource) this.getDataSource()).getQFilters();
        qFilters.add(new QFilter(getSourceOrgNumber(), "in", params.getOrgIdSet()));

        // With a requested period of 5, a row with period 5 matches, and so does a row with period
        // 3 and endperiod 7; a row with period 3 and endperiod 4 is excluded.
        qFilters.add(
            // 当期数据
            new QFilter("period", "=", params.getPeriodInteger()).or(
                // 期间小于当期，且结束期间不小于当期
                new QFilter("period", "<", params.getPeriodInteger())
                    .and("endperiod", ">=", params.getPeriodInteger())
            ));
        OrmInput ormInput = new OrmInput("faf-sync-data-inv-input", getDataSource().getEntityNumber(),
            this.getSelectFields(), qFilters.toArray(new QFilter[0]));
        // One group holding one ORM input.
        return Collections.singletonList(Collections.singletonList(ormInput));
    }

    /**
     * 出数选择类型，固定为取度量字段
     */
    @Override
    public List<ComboItem> getSelectTypeComboItems() {
        return Collections.singletonList(SelectTypeEnum.MEASUREFIELD.toComboItem());
    }

    /**
     * 维度选择类型，固定为：来源维度、映射、常量、映射维度
     */
    @Override
    public List<ComboItem> getDimSelectTypeComboItems() {
        return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
            DimensionSelectTypeEnum.MAPPING.toComboItem(), DimensionSelectTypeEnum.CONSTANT.toComboItem(),
            DimensionSelectTypeEnum.MAPPING_DIM.toComboItem());
    }

    /**
     * 去掉期间，期间-结束
     */
    @Override
    public List<ComboItem> matchMeasureFields() {
        List<ComboItem> comboItems = super.matchMeasureFields();
        // Removal depends on ComboItem equality with an item built only from the value "period" or
        // "endperiod".
        comboItems.remove(new ComboItem(null, "period"));
        comboItems.remove(new ComboItem(null, "endperiod"));
        return comboItems;
    }
}
