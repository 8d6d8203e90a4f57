/*
 * Exports and imports fetch schemes whose model field equals the analysis system key. It registers
 * handlers for the system, analysis model, dimensions, measures, mapping relationships and data
 * source. On import, a scheme is kept only if its data source number is in the map stored under
 * the data source handler's key. Otherwise validDynamic returns null, which the code marks as
 * skipping that scheme.
 */
package kd.macc.iba.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicExImport;

/**
 * 取数方案导出
 *
 */
public class DynamicExSchema extends DynamicExImport {

	public DynamicExSchema() {
	}

	public DynamicExSchema(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "schema:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("取数方案", "DynamicExSchema_0", "macc-faf-business");
	}

	@Override
	public String getEntityName() {
		return "iba_syncdataschema";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("model", QCP.equals, getPkvalue());// 先查分析体系
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		// The model field here refers to the analysis system, so it uses DynamicExSystem; the
		// actual model reference is analysismodel.
		ref.put("model", new DynamicExSystem());//分析体系
		ref.put("analysismodel", new DynamicExModel());//模型
		ref.put("dimension", new DynamicExDimension());//分录维度引用
		ref.put("measure", new DynamicExMeasure());//度量
		ref.put("mappingrelationship", new DynamicExMappingShip());//映射关系
		ref.put("datasource", new DynamicExDatasource());//数据源

	}

	/**
	 * Example: a scheme whose datasource number is "DS01" is kept only if dynaMaps under
	 * "datasource:" contains "DS01". A scheme with no datasource also returns null. Kept rows are
	 * returned as is, without super.validDynamic.
	 */
	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		// 数据源不存在需要跳过取数方案
		DynamicObject val = importDyn.getDynamicObject("datasource");
		DynamicExImport ref = getRef().get("datasource");
		if(val!=null&&ref!=null) {
			Map<Object, DynamicObject> objectMap = dynaMaps.get(ref.getKey());
			boolean containsKey = objectMap.containsKey(val.getString("number"));
			if(containsKey) {
				return importDyn;
			}
		}
		//跳过导入
		return null;
	}
}
