/*
 * Exports and imports the measures of one analysis system, sorted by measure type. A measure may
 * reference another measure, so the measure field is mapped to this same handler, alongside
 * handlers for the system and for dimensions.
 */
package kd.macc.iba.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicExImport;

/**
 * 度量导出导入
 *
 */
public class DynamicExMeasure extends DynamicExImport {

	public DynamicExMeasure() {
	}

	public DynamicExMeasure(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "measure:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("度量", "DynamicExMeasure_0", "macc-faf-business");
	}

	@Override
	public String getEntityName() {
		return "iba_measure";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("system", QCP.equals, getPkvalue());// 先查分析体系
	}
	
	@Override
	public String orderBy() {
		// 按照度量类型升序排序，这样就能先导入基础的度量后续导入引用类型度量
		return "measuretype asc";
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("system", new DynamicExSystem());// 分析体系
		// Mapping to this instead of a new instance resolves parent measures through the same
		// handler that is importing measures.
		ref.put("measure", this);// 父度量
		ref.put("dimension", new DynamicExDimension());// 维度
	}

}
