/*
 * Exports and imports the analysis models of one analysis system, resolving system, measure and
 * dimension references through their handlers. Before base validation, every imported model has
 * its physical table fields blanked and its version set to "1". The save callback is overridden to
 * do nothing.
 */
package kd.macc.iba.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicExImport;

public class DynamicExModel extends DynamicExImport {
	public DynamicExModel() {
	}

	public DynamicExModel(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "model:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("分析模型", "DynamicExModel_0", "macc-faf-business");
	}

	@Override
	public String getEntityName() {
		return "iba_analysismodel";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("analysis_system", QCP.equals, getPkvalue());// 先查分析体系
	}
	
	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("analysis_system", new DynamicExSystem());//分析体系(此字段为反向的所以的不是真正的导出数据)
		ref.put("measure", new DynamicExMeasure());//度量
		ref.put("dimension", new DynamicExDimension());//维度
	}
	
	/**
	 * Clearing is done on the imported object before super.validDynamic, so the base validation
	 * already sees empty table numbers and names and version "1".
	 */
	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		//清楚模型物理表，物理表需要发布后创建。此处导入数据需要清除表信息
		importDyn.set("tablenumber", "");
		importDyn.set("tablenumberck", "");
		importDyn.set("tablename", "");
		importDyn.set("tablenameck", "");
		importDyn.set("tablenumberview", "");
		importDyn.set("tablenameview", "");
		importDyn.set("version", "1");
		return super.validDynamic(importDyn);
	}
	
	/**
	 * Replaces any inherited after-save action with nothing, whether or not the save succeeded.
	 */
	@Override
	public void afterExcueteSave(boolean success, DynamicObject value) {
		
	}
}
