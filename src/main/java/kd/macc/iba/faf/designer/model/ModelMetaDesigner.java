/*
 * Builds and saves platform metadata for two tables that come from one analysis model: a summary
 * table and a detail table. save() gets a MetaDesigner for each table from the model. It adds
 * system fields, the model's columns, a list layout and database indexes to each, then saves the
 * summary first and the detail second. Both designers and both list builders read
 * model.getAllColumn(), so they work from the same column set. delete() drops whichever of the two
 * tables the model reports as existing.
 */
package kd.macc.iba.faf.designer.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.list.ListColumnAp;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.enums.OperationLang;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaDesigner;
import kd.macc.iba.faf.designer.meta.MetaUtil;

public class ModelMetaDesigner {

	// 表单
	private static final String PLUGIN_DETAIL_LIST_SUPPLEMENTARYLISTPLUGIN = "kd.macc.iba.designer.bind.SupplementaryListPlugin";
	private static final String PLUGIN_DETAIL_FORM_IMPORT = "kd.macc.iba.designer.bind.SupplementaryImportDataPlugin";
	// 操作插件
	private static final String PLUGIN_DETAIL_OP_DELETE_CK = "kd.macc.iba.bind.CKSuppplementaryDataDeleteOp";
	private static final String PLUGIN_DETAIL_OP_DELETE = "kd.macc.iba.bind.SuppplementaryDataDeleteOp";
	private static final String PLUGIN_DETAIL_OP_SAVE = "kd.macc.iba.bind.SupplementaryDataSaveOp";
	private static final String PLUGIN_DETAIL_OP_SAVE_CK = "kd.macc.iba.bind.CKSupplementaryDataSaveOp";
	private static final String PLUGIN_DETAIL_OP_IMPORT = "kd.macc.iba.designer.bind.SupplementaryOpBatchImportPlugin";

	/**
	 * Always a ModelBusinessDynamic; the constructor wraps any other input.
	 */
	private final ModelBusinessDynamic model;

	/**
	 * An object that is already a ModelBusinessDynamic is used as is; anything else goes through
	 * ModelBusinessDynamic.create.
	 */
	private ModelMetaDesigner(Object model) {
		if (model instanceof ModelBusinessDynamic) {
			this.model = (ModelBusinessDynamic) model;
		} else {
			this.model = ModelBusinessDynamic.create(model);
		}
	}

	public static ModelMetaDesigner create(Object model) {
		return new ModelMetaDesigner(model);
	}

	// ****从model获取元数据

	/**
	 * 创建或更新明细表，建表，建元数据
	 * 
	 * @return 是否表转换任务
	 */
	public boolean save() {
		// Any failure in either table's build or save is rethrown as a business exception tagged
		// "[faf]model,designer save", with the cause attached.
		try {
			// 创建或更新基础表
			MetaDesigner metaDesigner = model.createMetaDesigner();
			addCommonSysFields(metaDesigner);
			// _markpass is added only to the summary table; the detail table gets
			// addDetailSysFields instead.
			metaDesigner.addSysField(FieldLang._markpass.createField());
			metaDesigner.setColumnProp(model.getAllColumn());
			// List
			buildSumListMeta(metaDesigner);
			// index
			// 补充项数据的业务索引
			metaDesigner.createIndex("_opi", "f" + model.getOrgNumber(), "f" + model.getPeriodNumber(),
					"fimportbatch");
			// 补充项指标维度去重索引
			metaDesigner.createIndex("dimhash", "fdimhash");

			// save
			metaDesigner.save(model.getDataBaseType());

			// 副表建表
			MetaDesigner metaDesigner_d = model.createMetaDesigner_d();
			// Puts the model's primary key under "analysis_model" in the detail designer's custom
			// properties, so the detail form carries a reference back to its model.
			metaDesigner_d.getCustomProperties().put("analysis_model", model.getPkValue());
			metaDesigner_d.addFormPlugin(MetaUtil.createPlugin(PLUGIN_DETAIL_FORM_IMPORT));
			addCommonSysFields(metaDesigner_d);
			addDetailSysFields(metaDesigner_d);
			metaDesigner_d.setColumnProp(model.getAllColumn());
			// List
			buildDetailListMeta(metaDesigner_d);
			// index
			// 组织、期间、操作状态索引
			metaDesigner_d.createIndex("_opo", "f" + model.getOrgNumber(), "f" + model.getPeriodNumber(),
					"foperationstatus");
			// 补充项汇总过程日志索引
			metaDesigner_d.createIndex("summaryid", "fsummaryid");
			// 汇总过程执行日志索引
			metaDesigner_d.createIndex("_sp", "fsubexeclogid", "fexecparentbillid");
			// 一行一数去重索引
			metaDesigner_d.createIndex("dimhash", "fdimhash");
			// The detail table is saved only after the summary save has returned without throwing.
			metaDesigner_d.save(model.getDataBaseType());
			// The result comes only from the summary designer's isLazyTask; the detail designer's
			// state does not affect it.
			return metaDesigner.isLazyTask();
		} catch (Exception ex) {
			throw FAFUtils.bizExption("[faf]model,designer save", ex);
		}
	}

	/**
	 * A blank view table number means the model has no tables yet, so nothing is built and false
	 * is returned. Otherwise the whole save runs again.
	 */
	public boolean saveTableChange() {
		// 已存在的模型
		if (StringUtils.isNotBlank(model.getTableNumberView())) {
			return save();
		}
		return false;
	}

	public void delete() {
		// Each table is checked on its own; if only one exists, only that one is dropped.
		if (model.exsitTable()) {
			MetaUtil.deleteTable(model.getDataBaseType(), model.getTableNumber());
		}
		if (model.exsitTable_d()) {
			MetaUtil.deleteTable(model.getDataBaseType(), model.getTableNumber_d());
		}
	}

	private void buildSumListMeta(MetaDesigner designer) {
		// The list caption is the display name followed by the database type text in full-width
		// brackets. For example, name "Sales" and type text "X" give "Sales（X）".
		designer.initListContainerAp(
				MetaUtil.toLocaleString(new LocaleString(String.format("%1$s（%2$s）", designer.getDisplayName(),
						model.getDataBaseType().getText()))));
		designer.createIndex();

		designer.addFilterGridViewAp(model.getOrgNumber(), true, false);
		designer.addFilterGridViewAp(model.getPeriodNumber(), true, true);

		List<ColumnProp> allColumn = model.getAllColumn();
		// 拆分度量
		for (ColumnProp p : allColumn) {
			// A stored measure is added with flag true and hyperlinked columns. A calculated
			// measure is added with flag false and visibility "default". Every column, measure or
			// dimension, is also added to the "qingview" list.
			if (p instanceof MeasureProp) {

				List<ListColumnAp> columnAps = designer.addFieldToList(p.getKey(), !((MeasureProp) p).isCalc());
				for (ListColumnAp c : columnAps) {
					if (((MeasureProp) p).isCalc()) {
						c.setVisible("default");
					} else {
						c.setHyperlink(true);
					}
				}

				designer.addFieldToList(p.getKey(), "qingview");
			} else {
				// 维度
				designer.addFieldToList(p.getKey(), true);
				designer.addFieldToList(p.getKey(), "qingview");
			}
		}
		// 明细
		designer.addBarItemApToList(OperationLang.linkquerydetails);
		// 导出当前列表
		ExportParameter exportParameter = new ExportParameter();
		exportParameter.setByList(true);
		designer.addBarItemApToList(OperationLang.exportbylist, exportParameter);
		// The view button is added but its visibility is set to an empty value.
		designer.addBarItemApToList(OperationLang.view).setVisible("");
		designer.addBarItemApToList(OperationLang.refresh);
		designer.addBarItemApToList(OperationLang.btn_close);
		designer.addListPlugin(MetaUtil.createPlugin("kd.macc.iba.designer.bind.AnalysisModelMetadataListPlugin"));
		// 隐藏快速查询
		designer.getListMetaItemById("fastsearchgridview").setVisible("");
		designer.getListMetaItemById("schemefilterview").setVisible("lookup");
	}

	private void buildDetailListMeta(MetaDesigner designer) {
		designer.initListContainerAp(
				MetaUtil.toLocaleString(new LocaleString(String.format("%1$s（%2$s）", designer.getDisplayName(),
						model.getDataBaseType().getText()))));
		designer.createIndex();

		// The detail list adds an importbatch quick search, which the summary list does not have.
		designer.addFastsearchgridview("importbatch");
		designer.addFilterGridViewAp(model.getOrgNumber(), true, false);
		String entityId = model.getPeriodEntityId();
		// A period filter is added only for the bd_period and iba_analysisperiod period entities;
		// any other period entity gets no period filter here.
		if ("bd_period".equals(entityId) || "iba_analysisperiod".equals(entityId)) {
			designer.addFilterGridViewAp(model.getPeriodNumber(), false, true);
		}
		designer.addFilterGridViewAp("createtime", false, false);
		designer.addSchemeFilterViewAp("createtime");

		designer.addListPlugin(MetaUtil.createPlugin(PLUGIN_DETAIL_LIST_SUPPLEMENTARYLISTPLUGIN));
		designer.addSingleFieldToList("importbatch").setHyperlink(true);

		List<ColumnProp> allColumn = model.getAllColumn();
		// 拆分度量
		for (ColumnProp p : allColumn) {
			// 计算指标排除
			if (p instanceof MeasureProp && ((MeasureProp) p).isCalc()) {
				continue;
			}
			designer.addFieldToList(p.getKey(), p instanceof DimensionProp);
		}
		designer.addBarItemApToList(OperationLang.importdata);
		// These entries become dropdown items under the importdata bar button added just above.
		designer.addDropdownItemToList("importdata", OperationLang.importdetails);
		designer.addDropdownItemToList("importdata", OperationLang.exportdata);

		designer.addDropdownItemToList("importdata", OperationLang.exportdata_expt);

		designer.addDropdownItemToList("importdata", OperationLang.exportlog);
		designer.addBarItemApToList(OperationLang.viewdata);
		designer.addBarItemApToList(OperationLang.delete);
		designer.addBarItemApToList(OperationLang.refresh);
		designer.addBarItemApToList(OperationLang.btn_close);

		// 操作插件
		if (model.isCK()) {
			designer.setOperationPlugin("delete", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_DELETE_CK));
			designer.setOperationPlugin("save", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_SAVE_CK));
		} else {
			designer.setOperationPlugin("save", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_SAVE));
			designer.setOperationPlugin("delete",
					MetaUtil.createPlugin(PLUGIN_DETAIL_OP_DELETE));

			// 导入
			designer.setOperationImportParameter("importdata",
					MetaUtil.createPlugin(PLUGIN_DETAIL_OP_IMPORT));
		}
	}

	/**
	 * These fields go into both tables. dimhash backs each table's "dimhash" index, and
	 * importbatch is the only field added with the three extra true flags.
	 */
	private void addCommonSysFields(MetaDesigner designer) {
		designer.addSysField(FieldLang.createtime.createField());
		designer.addSysField(FieldLang.dimhash.createField());
		designer.addSysField(FieldLang.importbatch.createField(), true, true, true);
		designer.addSysField(FieldLang.collectstatus.createField());
		designer.addSysField(FieldLang.operationstatus.createField());
		designer.addSysField(FieldLang.offstatus.createField());
		designer.addSysField(FieldLang.datastatus.createField());
		designer.addSysField(FieldLang.situationtype.createField());
		designer.addSysField(FieldLang.del.createField());
	}

	/**
	 * These fields exist only in the detail table. summaryid, subexeclogid and execparentbillid
	 * back the detail indexes created in save().
	 */
	private void addDetailSysFields(MetaDesigner designer) {
		designer.addSysField(FieldLang.summaryid.createField());
		designer.addSysField(FieldLang.sourcebillid.createField());
		designer.addSysField(FieldLang.execlogid.createField());
		designer.addSysField(FieldLang.subexeclogid.createField());
		designer.addSysField(FieldLang.execparentbillid.createField());
		designer.addSysField(FieldLang.sourceformid.createField());
		designer.addSysField(FieldLang.createstamp.createField());
	}
}
