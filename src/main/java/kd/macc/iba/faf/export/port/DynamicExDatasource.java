/*
 * Handles data sources during export and import without copying them. Export records each data
 * source used by fetch schemes whose model equals the primary key value, mapping its number to
 * "type$entity". Import only checks that the target system already has data sources with those
 * numbers and identical values. Any mismatch stops the import with a KDBizException naming the
 * number. When all entries match, the existing local records are registered through putDynamic
 * instead of imported ones.
 */
package kd.macc.iba.faf.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.export.DynamicExImport;

/**
 * 数据源导出
 *
 */
public class DynamicExDatasource extends DynamicExImport {

	public DynamicExDatasource() {
	}

	/**
	 * Passes false as the third superclass argument, unlike the other handlers, which use the
	 * two-argument form.
	 */
	public DynamicExDatasource(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue, false);
	}

	@Override
	public String getKey() {
		return "datasource:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("数据源", "DynamicExDatasource_0", "macc-faf-business");
	}

	@Override
	public String getEntityName() {
		return "iba_datasourceconfig";
	}

	@Override
	protected String getSelect() {
		return "id,number,name,datasource_type,entity_number";
	}

	@Override
	public QFilter getQFilter() {
		// No filter here: loadData below is overridden and builds its own queries from getPkvalue.
		return null;
	}

	/**
	 * 导出是查询引用的数据源
	 */
	@Override
	public Object loadData() {
		// First collects the datasource ids referenced by iba_syncdataschema rows whose model
		// equals the exported key, then reads those configurations by id.
		QFilter qFilter = new QFilter("model", QCP.equals, getPkvalue());
		List<Object> idList = new ArrayList<Object>(4);
		try (DataSet ds = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_syncschema", "iba_syncdataschema",
				"datasource", qFilter.toArray(), null, 100)) {
			for (Row row : ds) {
				idList.add(row.get(0));
			}
		}
		Map<String, String> map = new HashMap<>();
		QFilter qfilter = new QFilter("id", QCP.in, idList);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_datasource", getEntityName(),
				getSelectProperties(), qfilter.toArray(), null, 100)) {
			for (Row row : dataSet) {
				String entityNumber = row.getString("entity_number");
				// The value is datasource_type, "$" and the entity number. For example, type "1"
				// with entity "bd_x" gives "1$bd_x", and a null entity gives "1$", so both sides
				// of the import compare the same form.
				map.put(row.getString("number"), row.getString("datasource_type") + "$" + (entityNumber == null ? "" : entityNumber));
			}
		}
		return map;
	}

	@Override
	public void parseImport(String dynbase64) {
		// The map holds number -> "type$entity" as built by loadData. Only local data sources with
		// those numbers are loaded.
		Map<String, String> map = (Map<String, String>) SerializationUtils.deSerializeFromBase64(dynbase64);
		Map<String, String> mapCurr = new LinkedHashMap<>(map.size());
		Set<String> numberset = map.keySet();
		QFilter qfilter = new QFilter("number", QCP.in, numberset);
		DynamicObject[] dyns = BusinessDataServiceHelper.load(getEntityName(), getSelectProperties(),
				qfilter.toArray(), null);
		for (DynamicObject dyna : dyns) {
			// The entity is read through the .number path, so the local value has the same form as
			// the exported query value.
			String entity_number = dyna.getString("entity_number.number");
			mapCurr.put(dyna.getString("number"),
					dyna.getString("datasource_type") + "$"
							+ (entity_number == null ? "" : entity_number));
		}
		logger.info("import datasource:"+map);
		logger.info("current sys datasource:"+mapCurr);
		// 处理数据，根据key判断是否存在，不存在提示用户不存在的编号，让用户先去创建数据源。
		// 存在之后判断type和实体编号是否相同
		Set<Entry<String, String>> entries = map.entrySet();
		// Every imported number must exist locally and carry an identical type$entity value. The
		// first failure aborts the whole import before anything is registered.
		for (Entry<String, String> entry : entries) {
			if (!mapCurr.containsKey(entry.getKey())) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("当前系统中找不到该数据源（编号： %1$s ），请检查数据源配置。", "DynamicExDatasource_1", "macc-faf-business"), entry.getKey()));
			}
			if(!StringUtils.equals(entry.getValue(), mapCurr.get(entry.getKey()))) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("数据源（编号：%1$s ）中“实体类型”和“实体”与原系统不一致，请检查数据源配置。", "DynamicExDatasource_2", "macc-faf-business"), entry.getKey()));
			}
		}
		// Runs only after every check passes, and it registers the local records, not the imported
		// ones.
		for (DynamicObject dyna : dyns) {
			putDynamic(dyna);
		}
	}

}
