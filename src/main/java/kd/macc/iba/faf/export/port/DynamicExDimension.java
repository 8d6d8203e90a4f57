/*
 * Exports and imports the dimensions belonging to the analysis system given as the primary key
 * value. The system field is resolved through a DynamicExSystem handler. Both validation hooks
 * only defer to the base class.
 */
package kd.macc.iba.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicExImport;

/**
 * 维度导出导入
 *
 */
public class DynamicExDimension extends DynamicExImport {

	public DynamicExDimension() {
	}

	public DynamicExDimension(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "dimension:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("维度", "DynamicExDimension_0", "macc-faf-business");
	}

	@Override
	public String getEntityName() {
		return "iba_dimension";
	}

	@Override
	public QFilter getQFilter() {
		// Selects only the dimensions whose system field equals the exported analysis system key.
		return new QFilter("system", QCP.equals, getPkvalue());// 先查分析体系
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		// Because super is not called, the system reference is the only one given a handler here.
		ref.put("system", new DynamicExSystem());// 此维度属于分析体系导出的一部分后面通过分析体系确定父指标
	}

	// 维度不需要绑定具体模型，只需要验证基础数据
	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		return super.validDynamic(importDyn);
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
		return super.validDynamic(importDyn,newDynamic);
	}
	

}
