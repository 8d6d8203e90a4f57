/*
 * Wraps a loaded iba_dimmemberperm record and reads its two entry collections: controlled objects,
 * tagged by entity type, and member scope, one line per dimension. getPermObjectPks merges the ids
 * in this record's own entry with those from every other enabled record of the same ledger. The
 * result therefore covers the whole ledger, not just this record. The record is obtained only
 * through create, which loads it via BusinessDynamicObjectFactory.
 */
package kd.macc.iba.faf.bservice.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;

public class DimensionMemberPermBusinessDynamic extends BusinessDynamic {

	private static final long serialVersionUID = 7748216060143681210L;
	
    public static final String ENTRY_PERMOBJECT = "permobjectentity";
    public static final String ENTRY_MEMBERSCOPE = "memberscopeentity";
    public static final String entityName = "iba_dimmemberperm";
	
	private DimensionMemberPermBusinessDynamic(DynamicObject dynamic) {
		super(dynamic);
	}
	
	public static DimensionMemberPermBusinessDynamic create(Object object) {
		DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
		return new DimensionMemberPermBusinessDynamic(dynamic);
	}
	
	public DynamicObjectCollection getPermObjectEntry() {
		return dynamic.getDynamicObjectCollection(ENTRY_PERMOBJECT);
	}

	public DynamicObjectCollection getMemberScopeEntry() {
		return dynamic.getDynamicObjectCollection(ENTRY_MEMBERSCOPE);
	}

	/**
	 * 获取控制对象id：用户/用户组/角色
	 * @param entityName 控制对象实体标识
	 * @return 控制对象id列表
	 */
	public List<Object> getPermObjectPks(String entityName) {
		DynamicObjectCollection permObjectEntry = getPermObjectEntry();
		// The primary-key property type of the target entity decides how each stored id string is
		// converted: varchar keeps the string and long parses it. Ids of any other key type are
		// not added.
		ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();

		List<Object> pks = new ArrayList<>();
		for (DynamicObject dynamicObject : permObjectEntry) {
			// Only entry lines whose permobjecttype equals the requested entity are used, so user,
			// user-group and role ids are never mixed in one list.
			if (Objects.equals(dynamicObject.getString("permobjecttype"), entityName)) {
				if (primaryKey instanceof VarcharProp) {
					pks.add(dynamicObject.getString("permobjectid"));
				} else if (primaryKey instanceof LongProp) {
					pks.add(Long.valueOf(dynamicObject.getString("permobjectid")));
				}
			}
		}

		// Other records count only if they belong to this record's ledger, have an entry for the
		// same object type and are enabled ("1").
		QFilter qFilter = new QFilter("system", "=", getDynamic().getLong("system_id"))
			.and("permobjectentity.permobjecttype", "=", entityName)
			.and("enable", "=", "1");
		// Try-with-resources closes the DataSet even if parsing an id throws. Ids from several
		// records are appended as they are, so duplicates stay in the list.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("iba.perm.dataset", DimensionMemberPermBusinessDynamic.entityName,
				"id,permobjectentity.permobjectid", qFilter.toArray(), null)) {
			for (Row row : dataSet) {
				// 过滤当前单据
				if (Objects.equals(row.getLong("id"), getID())) {
					continue;
				}
				if (primaryKey instanceof VarcharProp) {
					pks.add(row.getString("permobjectentity.permobjectid"));
				} else if (primaryKey instanceof LongProp) {
					pks.add(Long.valueOf(row.getString("permobjectentity.permobjectid")));
				}
			}
		}
		return pks;
	}

	/**
	 * 获取维度id列表
	 * @return 维度id列表
	 */
	public List<Object> getMemberScopePks() {
		// Each scope line contributes its dimension id in entry order, and ids are not
		// de-duplicated.
		DynamicObjectCollection memberScopeEntry = getMemberScopeEntry();
		List<Object> pks = new ArrayList<>();
		for (DynamicObject dynamicObject : memberScopeEntry) {
			long dimensionPk = dynamicObject.getLong("dimension_id");
			pks.add(dimensionPk);
		}
		return pks;
	}

	/**
	 * 获取账套ID
	 * @return 账套ID
	 */
	public Long getSystemPk() {
		return getDynamic().getLong("system_id");
	}
}
