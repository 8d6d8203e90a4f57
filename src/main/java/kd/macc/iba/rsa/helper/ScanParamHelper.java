/*
 * Loads enabled iba_scanparam records through the business-data cache, narrowed to a single record
 * when an id is given.
 */
package kd.macc.iba.rsa.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扫描参数加载
 */
public class ScanParamHelper {

	private ScanParamHelper() {
	}

	public static Map<Object, DynamicObject> get(Long id) {
		QFilter basicFilter = new QFilter("enable", "=", "1");
		// A null id returns all enabled records.
		if (id != null)
			basicFilter.and(new QFilter("id", "=", id));

		Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("iba_scanparam",
				new QFilter[] { basicFilter });

		return cache;
	}
}
