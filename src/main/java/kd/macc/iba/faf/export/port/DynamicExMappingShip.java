/*
 * Exports and imports the mapping relationships of one analysis system, selected through the
 * anasystem field. The entry entity is left out of the copied properties. The system reference and
 * the source and target dimension references are each resolved by their own handler instance.
 */
package kd.macc.iba.faf.export.port;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicExImport;

/**
 * 映射关系导出导入
 *
 */
public class DynamicExMappingShip extends DynamicExImport {

	public DynamicExMappingShip() {
	}

	public DynamicExMappingShip(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "mappingrelationship:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("映射关系", "DynamicExMappingShip_0", "macc-faf-business");
	}

	@Override
	public String getEntityName() {
		return "iba_mappingrelationship";
	}

	@Override
	protected void fillExcludeProperties(Set<String> excludeSet) {
		super.fillExcludeProperties(excludeSet);
		// Keeps the base exclusions and adds entryentity to them.
		excludeSet.add("entryentity");
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("anasystem", QCP.equals, getPkvalue());// 先查分析体系
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("anasystem", new DynamicExSystem());// 分析体系
		// Source and target dimensions get separate DynamicExDimension instances rather than one
		// shared handler.
		ref.put("sourcedim", new DynamicExDimension());// 源维度
		ref.put("targetdim", new DynamicExDimension());// 目标维度
	}

}
