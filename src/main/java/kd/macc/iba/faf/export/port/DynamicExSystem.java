/*
 * Exports and imports the analysis system record itself, selected by an id equal to the primary
 * key value. Its select and validation hooks defer to the base class.
 */
package kd.macc.iba.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicExImport;

/**
 * 分析体系导出导入
 *
 */
public class DynamicExSystem extends DynamicExImport {

	public DynamicExSystem() {
	}

	public DynamicExSystem(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "system:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("分析体系", "DynamicExSystem_0", "macc-faf-business");
	}

	@Override
	public String getEntityName() {
		return "iba_anasystemsetting";
	}

	@Override
	protected String getSelect() {
		return super.getSelect();
	}

	@Override
	public QFilter getQFilter() {
		// Matches the one record with this id, unlike the other handlers, which filter by a
		// reference to this system.
		return new QFilter("id", QCP.equals, getPkvalue());
	}
	
	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		//验证是否存在同编码的分析体系
		return super.validDynamic(importDyn);
	}

}
