/*
 * Builds and saves the metadata for an index model's data table, and deletes that table. save
 * creates a designer from the model and gives it all model columns. It then adds the fixed system
 * fields and lays out the list view with filters and columns, and finally saves against the
 * model's database type. The save must happen last because every earlier step only configures the
 * designer.
 */
package kd.macc.iba.faf.designer.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.enums.OperationLang;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaDesigner;
import kd.macc.iba.faf.designer.meta.MetaUtil;

/**
 * 指标模型的元数据设计器。
 *
 */
public class IndexModelMetaDesigner {
    private final static Log logger = LogFactory.getLog(IndexModelMetaDesigner.class);
    private final IndexModelBusinessDynamic indexModel;
    private final DevportalUtilProxy devportalUtilProxy = new DevportalUtilProxy();

    /**
     * Accepts either an already wrapped model or any object that IndexModelBusinessDynamic.create
     * can wrap.
     */
    private IndexModelMetaDesigner(Object indexModel) {
        if (indexModel instanceof IndexModelBusinessDynamic) {
            this.indexModel = (IndexModelBusinessDynamic) indexModel;
        } else {
            this.indexModel = IndexModelBusinessDynamic.create(indexModel);
        }
    }

    public static IndexModelMetaDesigner create(Object object) {
        return new IndexModelMetaDesigner(object);
    }


    /**
     * 保存元数据
     *
     * @return 是否为延迟任务
     */
    public boolean save() {
        try {
            // Order matters: columns and system fields must be on the designer before
            // buildListMeta adds them to the list and creates the index.
            MetaDesigner metaDesigner = indexModel.createMetaDesigner();
            metaDesigner.setColumnProp(indexModel.getAllColumn());
            addCommonSysFields(metaDesigner);
            buildListMeta(metaDesigner);
            metaDesigner.save(indexModel.getDataBaseType());
            return metaDesigner.isLazyTask();
        } catch (Exception ex) {
            // Any failure, including from the final save, is rethrown as a business exception that
            // keeps the cause.
            throw FAFUtils.bizExption("designer: index model save.", ex);
        }
    }

    /**
     * 已设置表名时重新保存
     *
     * @return 是否为延迟任务，未设置表名时为 false
     */
    public boolean saveTableChange() {
        // Re-saves only when the model's table number view is filled in; otherwise nothing is
        // written and false is returned.
        if (StringUtils.isNotBlank(indexModel.getTableNumberView())) {
            return this.save();
        }
        return false;
    }

    /**
     * 删除指标模型对应的数据表
     */
    public void delete() {
        // Skips the drop when the model reports no existing table, so deleting a model that was
        // never saved does nothing.
        if (indexModel.exsitTable()) {
            MetaUtil.deleteTable(indexModel.getDataBaseType(), indexModel.getTableNumber());
        }
    }


    /**
     * 列表界面布局
     */
    private void buildListMeta(MetaDesigner designer) {
        // Caption is the table name with the database type text in full-width parentheses, e.g.
        // table "T1" on type "X" gives "T1（X）".
        designer.initListContainerAp(MetaUtil.toLocaleString(new LocaleString(String.format("%1$s（%2$s）",
                indexModel.geTableName(),
                indexModel.getDataBaseType().getText()
        ))));
        designer.createIndex();// 创建字段索引
        designer.addFilterGridViewAp(indexModel.getOrgField().getNumber(), true, false);// 创建组织
        String periodEntityId = indexModel.getPeriodField().getBaseEntityNumber();
        // The period filter is added only when the period field points to bd_period or
        // iba_analysisperiod, whereas the organisation filter above is always added.
        if ("bd_period".equals(periodEntityId) || "iba_analysisperiod".equals(periodEntityId)) {
            designer.addFilterGridViewAp(indexModel.getPeriodField().getNumber(), false, true);// 创建期间
        }
        // 添加维度过滤
        List<ColumnProp> props = indexModel.getAllColumn();
        for (ColumnProp prop : props) {
            // Only columns that are DimensionProp instances get a scheme filter; index and measure
            // columns are listed but not filterable here.
            if (prop instanceof DimensionProp) {
                designer.addSchemeFilterViewAp(prop.getKey());
            }
        }

        List<ColumnProp> allColumn = indexModel.getAllColumn();
        // 添加所有栏位
        for (ColumnProp columnProp : allColumn) {
            designer.addFieldToList(columnProp.getKey());
        }
        // 需要添加系统栏位
        designer.addFieldToList(FieldLang.index_pk.name());// 行主键
        designer.addFieldToList(FieldLang.index_valuetype.name());// 指标数据类型
        designer.addFieldToList(FieldLang.index_value.name());// 数值
        designer.addBarItemApToList(OperationLang.refresh);
        designer.addBarItemApToList(OperationLang.btn_close);
    }


    /**
     * 添加系统内置字段。
     */
    private void addCommonSysFields(MetaDesigner designer) {
        designer.addSysField(FieldLang.index_pk.createField());
        designer.addSysField(FieldLang.index_valuetype.createField());
        designer.addSysField(FieldLang.index_value.createField());
        designer.addSysField(FieldLang.createstamp.createField());
    }

}
