/*
 * Builds the report dataset of dimension-member permissions for one system. It first gathers the
 * permission schema keys to report on, either per selected user through
 * UserDimMemPermissionServiceImpl or by querying iba_dimmemberperm directly, and caches one
 * SchemaDimMemPermissionServiceImpl per key in serviceMap. Each cached service collects the
 * left-hand report rows (schema plus user, group or role) in its first-column list. queryDataSet
 * then joins those rows with each schema's member-scope rows on id and unions the per-schema
 * results, so loadAllSchema must fill serviceMap before that loop runs.
 */
package kd.macc.iba.faf.bservice.perm.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.perm.DimensionMemberPermBusinessDynamic;
import kd.macc.iba.faf.bservice.perm.PermObjectTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermRptFirstColumn;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermRptParam;
import kd.macc.iba.faf.common.FAFUtils;

/**
 * @文件描述: 用户维度成员权限的报表查询数据服务
 */

public class RptDimMemPermissionServiceImpl implements DimMemPermissionService {
	/**
	 * Report filters supplied by the caller; the system key in it is required by every query
	 * below.
	 */
	protected final DimMemPermRptParam rptParam;
	/**
	 * Keyed by schema primary key and shared by both branches of loadAllSchema, so a schema
	 * reached through several users is built once and its first-column list gathers rows for all
	 * of them.
	 */
	private final Map<Object, SchemaDimMemPermissionServiceImpl> serviceMap = new HashMap<>();

	public RptDimMemPermissionServiceImpl(DimMemPermRptParam rptParam) {
		this.rptParam = rptParam;
		// Fails at construction, before any query runs, when the system key is missing.
		if (FAFUtils.idIsNull(rptParam.getSysPk())) {
			throw new KDBizException("sysPk not is null.");
		}
	}

	/**
	 * Creates and loads the schema dynamic only the first time a key is requested; later calls
	 * return the cached service.
	 */
	private SchemaDimMemPermissionServiceImpl getSchemaDimMemPermissionService(Object primaryKey) {
		return serviceMap.computeIfAbsent(primaryKey, key -> {
			DimensionMemberPermBusinessDynamic dynamic = DimensionMemberPermBusinessDynamic.create(key);
			return new SchemaDimMemPermissionServiceImpl(dynamic);
		});
	}

	private void loadAllSchema() {
		// The per-user path is taken only when the object type is user and at least one user is
		// selected; for example, two users who both resolve to schema 5 each add their own rows to
		// schema 5's list.
		if (PermObjectTypeEnum.BOS_USER.eq(rptParam.getPermobjecttype()) && !rptParam.getPermobjectidSet().isEmpty()) {
			DynamicObjectCollection collection = rptParam.getPermobjectidCollection();
			for (DynamicObject bosUser : collection) {
				UserDimMemPermissionServiceImpl umService = new UserDimMemPermissionServiceImpl(
						rptParam.getSysPk(), (Long) bosUser.getPkValue());
				// Must run before getSchemaPks, which otherwise returns an empty set.
				umService.initPermSchemaPks(rptParam.getDimensionMulValues());
				Set<Object> primaryKeys = umService.getSchemaPks();
				for (Object primaryKey : primaryKeys) {
					SchemaDimMemPermissionServiceImpl service = getSchemaDimMemPermissionService(primaryKey);
					// Passes the level (user, group or role) and ids that matched, so only
					// permission-object rows of that same level become report rows for this user.
					List<DimMemPermRptFirstColumn> firstColumns = service.buildRptDimMemPermFirst(
							bosUser.getString("number"), bosUser.getString("name"),
							umService.getFilterPermObjectType(), umService.getFilterPermobjectid());
					service.getFirstColumns().addAll(firstColumns);
				}
			}
		} else {
			// General path: filters schemas by system, optional object type, optional object ids,
			// enabled flag and optional dimensions.
			QFilter qFilter = new QFilter("system", "=", rptParam.getSysPk());
			if (StringUtils.isNotEmpty(rptParam.getPermobjecttype())) {
				qFilter.and("permobjectentity.permobjecttype", "=", rptParam.getPermobjecttype());
			}
			if (!rptParam.getPermobjectidSet().isEmpty()) {
				qFilter.and("permobjectentity.permobjectid", "in", rptParam.getPermobjectidSet());
			}
			qFilter.and("enable", "=", "1");
			Set<Object> dimensionMulValues = rptParam.getDimensionMulValues();
			if (dimensionMulValues != null && !dimensionMulValues.isEmpty()) {
				qFilter.and("memberscopeentity.dimension", "in", dimensionMulValues);
			}
			// At most 10000 schema keys are read.
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("iba_dimmemberperm",
					qFilter.toArray(), null, 10000);
			// The set drops any repeated key so each schema is built and filled once.
			Set<Object> pkSet = new HashSet<>(primaryKeys);
			for (Object primaryKey : pkSet) {
				SchemaDimMemPermissionServiceImpl service = getSchemaDimMemPermissionService(primaryKey);
				// User number and name are left blank here; rows for user-type objects fill them
				// from the entry itself.
				List<DimMemPermRptFirstColumn> firstColumns = service.buildRptDimMemPermFirst(
						"", "", PermObjectTypeEnum.getEnum(rptParam.getPermobjecttype()),
						rptParam.getPermobjectidSet());
				service.getFirstColumns().addAll(firstColumns);
			}
		}
	}

	@Override
	public DataSet queryDataSet() {
		loadAllSchema();
		Collection<SchemaDimMemPermissionServiceImpl> memPermissionServices = serviceMap.values();
		DataSet dataSet = null;
		for (SchemaDimMemPermissionServiceImpl service : memPermissionServices) {
			List<DimMemPermRptFirstColumn> firstColumns = service.getFirstColumns();
			DimMemRptFirstDataSet firstDataSet = new DimMemRptFirstDataSet(firstColumns, rptParam);
			// Member-scope rows are filtered by the report's dimensions, data permission type and
			// permission type.
			DimMemRptDataSet endDataSet = service.queryDataSet(rptParam);
			DataSet joinDataSet = firstDataSet.join(endDataSet)
					.on("id", "id")
					.select(firstDataSet.getFieldNames(), endDataSet.getFieldNames())
					.finish();
			// The first joined result seeds the dataset and each later schema's result is unioned
			// onto it.
			if (dataSet == null) {
				dataSet = joinDataSet;
			} else {
				dataSet = dataSet.union(joinDataSet);
			}
		}
		if (dataSet != null) {
			return dataSet;
		} else {
			// No schema matched, so an empty dataset is returned instead of null.
			return new DimMemRptEmptyDataSet(rptParam.getShowNumber());
		}
	}

}
