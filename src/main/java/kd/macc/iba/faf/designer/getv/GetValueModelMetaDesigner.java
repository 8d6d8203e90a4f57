/*
 * Turns a value-retrieval model into saved table and list metadata. save builds a MetaDesigner
 * from the model's name and table number and compares the model's columns with any existing
 * metadata. It then deletes, clears or leaves the table before writing the columns and list
 * layout. The list filters by the org field, and by the period field for two period base entities,
 * and shows every model column.
 */
package kd.macc.iba.faf.designer.getv;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.enums.OperationLang;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaDesigner;
import kd.macc.iba.faf.designer.meta.MetaUtil;

public class GetValueModelMetaDesigner {

    private final GetValueModelBusinessDynamic getVmodel;

    /**
     * Reuses a wrapper passed in as is, so its cached columns and dimensions are shared; any other
     * object is loaded through GetValueModelBusinessDynamic.create.
     */
    private GetValueModelMetaDesigner(Object getVmodel) {
        if (getVmodel instanceof GetValueModelBusinessDynamic) {
            this.getVmodel = (GetValueModelBusinessDynamic) getVmodel;
        } else {
            this.getVmodel = GetValueModelBusinessDynamic.create(getVmodel);
        }
    }

    public static GetValueModelMetaDesigner create(Object object) {
        return new GetValueModelMetaDesigner(object);
    }

    private MetaDesigner createMetaDesigner() {
        // The table caption is stored under the zh_CN locale only.
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), getVmodel.geTableName());
        MetaDesigner metaDesigner = new MetaDesigner(getVmodel.getDataBaseType(), getVmodel.getTableNumber(), tableName);
        metaDesigner.setSummingMerge(Boolean.TRUE); // 元数据中独立表设置合并处理
        return metaDesigner;
    }

    /**
     * A blank table number counts as success with nothing written. For an existing table, removed
     * columns force deletion and a designer reset, and the system fields must then be added again;
     * otherwise added columns clear the data, and with no change it returns false. Failures are
     * wrapped as business exceptions.
     */
    public boolean save() {
        try {
            if (StringUtils.isBlank(getVmodel.getTableNumber())) {
                return true;
            }
            MetaDesigner metaDesigner = createMetaDesigner();
            addCommonSysFields(metaDesigner);
            if (MetadataDao.checkNumber(getVmodel.getTableNumber())) {
                if (metaDesigner.existDeleteField(getVmodel.getAllColumn())) {
                    MetaUtil.deleteFormTable(getVmodel.getDataBaseType(), getVmodel.getTableNumber());
                    metaDesigner.resetMetaTable();
                    addCommonSysFields(metaDesigner);
                } else {
                    // 无删除字段时，仅在存在新增字段时清空表数据
                    if (!metaDesigner.existAddField(getVmodel.getAllColumn())) {
                        // 不存在新增字段
                        return false;
                    }
                    MetaUtil.clearTableData(getVmodel.getDataBaseType(), getVmodel.getTableNumber());
                }
            }
            metaDesigner.setColumnProp(getVmodel.getAllColumn());
            buildListMeta(metaDesigner);
            metaDesigner.save(getVmodel.getDataBaseType());
            return true;
        } catch (Exception ex) {
            throw FAFUtils.bizExption("designer: index model save.", ex);
        }
    }

    /**
     * Unlike save, this does not check for a blank table number.
     */
    public boolean delete() {
        MetaUtil.deleteTable(getVmodel.getDataBaseType(), getVmodel.getTableNumber());
        return true;
    }

    private void buildListMeta(MetaDesigner designer) {
        designer.initListContainerAp(MetaUtil.toLocaleString(new LocaleString(getVmodel.geTableName())));
        designer.createIndex();
        // getOrgField and getPeriodField throw when the model lacks those required dimensions, so
        // list building fails for such models.
        designer.addFilterGridViewAp(getVmodel.getOrgField().getNumber(), true, false);
        String periodEntityId = getVmodel.getPeriodField().getBaseEntityNumber();
        // Only bd_period and iba_analysisperiod period entities get a period filter; other period
        // types are listed without one.
        if ("bd_period".equals(periodEntityId) || "iba_analysisperiod".equals(periodEntityId)) {
            designer.addFilterGridViewAp(getVmodel.getPeriodField().getNumber(), true, false);
        }
        designer.getListMetaItemById("schemefilterview").setVisible("");
        designer.getListMetaItemById("fastsearchgridview").setVisible("");
        ((BillListAp) designer.getListMetaItemById("_BillList_")).setSelectedAll(false);
        ((ListGridViewAp) designer.getListMetaItemById("gridview")).setShowSelCheckbox(false);

        // Every dimension and measure column is shown in the list, in getAllColumn order.
        List<ColumnProp> allColumn = getVmodel.getAllColumn();
        for (ColumnProp columnProp : allColumn) {
            designer.addFieldToList(columnProp.getKey());
        }

        designer.addBarItemApToList(OperationLang.refresh);
        designer.addBarItemApToList(OperationLang.btn_close);

        designer.addListPlugin(MetaUtil.createPlugin("kd.macc.iba.designer.bind.GetValueModelMetadataListPlugin"));
    }

    private void addCommonSysFields(MetaDesigner designer) {
        designer.addSysField(FieldLang.createstamp.createField());
    }

}
