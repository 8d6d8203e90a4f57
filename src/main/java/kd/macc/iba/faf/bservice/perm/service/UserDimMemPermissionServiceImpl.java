/*
 * Resolves which permission schemas of one system apply to one user, searching in strict priority:
 * schemas naming the user directly, else the user's groups, else the user's roles. The first level
 * that finds any enabled schema wins and the lower levels are not queried. It records the winning
 * level and its ids so report rows can be limited to the same permission objects. queryDimPerm
 * merges the per-dimension permissions of every chosen schema into one UserDimMemPermission, using
 * schema services cached per key in schemaServiceMap.
 */
package kd.macc.iba.faf.bservice.perm.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.perm.DimensionMemberPermBusinessDynamic;
import kd.macc.iba.faf.bservice.perm.PermObjectTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.common.FAFUtils;

/**
 * @文件描述: 用户维度成员权限的服务
 */

public class UserDimMemPermissionServiceImpl implements DimMemPermissionService {
	private static final Log logger = LogFactory.getLog(UserDimMemPermissionServiceImpl.class);

	private final Long userId;
	private final Long sysPk;
	/**
	 * Cache of schema services so a schema reached again in queryDimPerm is not reloaded.
	 */
	private final Map<Long, SchemaDimMemPermissionServiceImpl> schemaServiceMap = new HashMap<>();

	/**
	 * These three stay null until initPermSchemaPks finds a matching level; the getters below
	 * substitute defaults.
	 */
	private PermObjectTypeEnum filterPermObjectType;
	private Set<String> filterPermobjectid;
	private Set<Object> schemaPks;

	/**
	 * Uses the user of the current request.
	 */
	public UserDimMemPermissionServiceImpl(Long sysPk) {
		this(sysPk, RequestContext.get().getCurrUserId());
	}

	public UserDimMemPermissionServiceImpl(Long sysPk, Long userId) {
		this.sysPk = sysPk;
		this.userId = userId;
		if (FAFUtils.idIsNull(sysPk)) {
			throw new KDBizException("sysPk not is null.");
		}
		if (FAFUtils.idIsNull(userId)) {
			throw new KDBizException("userId not is null." );
		}
	}

	/**
	 * Falls back to user level when no schema has been found yet.
	 */
	public PermObjectTypeEnum getFilterPermObjectType() {
		if (filterPermObjectType == null) {
			return PermObjectTypeEnum.BOS_USER;
		} else {
			return filterPermObjectType;
		}
	}

	public Set<String> getFilterPermobjectid() {
		if (filterPermobjectid == null) {
			return Collections.emptySet();
		} else {
			return filterPermobjectid;
		}
	}

	public Set<Object> getSchemaPks() {
		if (schemaPks == null) {
			return Collections.emptySet();
		} else {
			return schemaPks;
		}
	}

	/**
	 * When no schema applies, the result is returned without clearing the undefine flag; otherwise
	 * each schema's permissions are merged in.
	 */
	public UserDimMemPermission queryDimPerm(Set<Object> dimensionMulValues) {
		initPermSchemaPks(dimensionMulValues);
		UserDimMemPermission userDimMemPermission = new UserDimMemPermission();
		userDimMemPermission.setUserId(userId);
		Set<Object> schemas = getSchemaPks();
		if (schemas.isEmpty()) {
			return userDimMemPermission;
		}
		userDimMemPermission.setUndefine(false);
		for (Object schemaPk : schemas) {
			SchemaDimMemPermissionServiceImpl serviceImpl = getSchemaDimMemPermissionServiceImpl((Long)schemaPk);
			userDimMemPermission.merge(serviceImpl.querySchemaDimMemPermission(dimensionMulValues));
		}
		return userDimMemPermission;
	}

	/**
	 * Must run before the three getters return anything but their defaults.
	 */
	public void initPermSchemaPks(Set<Object> dimensionMulValues) {
		logger.info("iba.perm start initPermSchemaPks,dimensionMulValues: {}",dimensionMulValues);
		filterPermObjectType = null;
		filterPermobjectid = null;
		schemaPks = null;
		//先用户
		QFilter permObjectQFilter = new QFilter("system", "=", sysPk)
				.and("permobjectentity.permobjecttype", "=", PermObjectTypeEnum.BOS_USER.getCode())
				.and("permobjectentity.permobjectid", "=", String.valueOf(userId));
		addFilter(permObjectQFilter, dimensionMulValues);
		// Each level reads at most 1000 schema keys.
		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("iba_dimmemberperm",
				permObjectQFilter.toArray(), null, 1000);
		if (!primaryKeys.isEmpty()) {
			filterPermObjectType = PermObjectTypeEnum.BOS_USER;
			filterPermobjectid = Collections.singleton(String.valueOf(userId));
			schemaPks = new HashSet<>(primaryKeys);
			return;
		}
		//再用户组
		Set<String> usrgrp = getUsrgrp(userId);
		if (!usrgrp.isEmpty()) {
			QFilter permObjectQFilter2 = new QFilter("system", "=", sysPk)
					.and("permobjectentity.permobjecttype", "=", PermObjectTypeEnum.BOS_USRGRP.getCode())
					.and("permobjectentity.permobjectid", "in", usrgrp);
			addFilter(permObjectQFilter2, dimensionMulValues);
			List<Object> primaryKeys2 = QueryServiceHelper.queryPrimaryKeys("iba_dimmemberperm",
					permObjectQFilter2.toArray(), null, 1000);
			if (!primaryKeys2.isEmpty()) {
				filterPermObjectType = PermObjectTypeEnum.BOS_USRGRP;
				filterPermobjectid = usrgrp;
				schemaPks = new HashSet<>(primaryKeys2);
				return;
			}
		}

		//再角色
		Set<String> roleSet = getRole(userId);
		if (!roleSet.isEmpty()) {
			QFilter permObjectQFilter3 = new QFilter("system", "=", sysPk)
					.and("permobjectentity.permobjecttype", "=", PermObjectTypeEnum.PERM_ROLE.getCode())
					.and("permobjectentity.permobjectid", "in", roleSet);
			addFilter(permObjectQFilter3, dimensionMulValues);
			List<Object> primaryKeys3 = QueryServiceHelper.queryPrimaryKeys("iba_dimmemberperm",
					permObjectQFilter3.toArray(), null, 1000);
			if (!primaryKeys3.isEmpty()) {
				filterPermObjectType = PermObjectTypeEnum.PERM_ROLE;
				filterPermobjectid = roleSet;
				schemaPks = new HashSet<>(primaryKeys3);
			}
		}
		// schemaPks is set only when some level matched, which is also when filterPermObjectType
		// is set.
		if (schemaPks != null) {
			logger.info("faf.perm end initPermSchemaPks, {},{} schemaPks: {} ", filterPermObjectType.getCode(), filterPermobjectid, schemaPks);
		} else {
			logger.info("faf.perm end initPermSchemaPks, no schema. ");
		}
	}

	/**
	 * Limits every level to enabled schemas and, when dimensions are given, to schemas with a
	 * member-scope entry for one of them.
	 */
	private void addFilter(QFilter qFilter, Set<Object> dimensionMulValues) {
		qFilter.and("enable", "=", "1");
		if (dimensionMulValues != null && !dimensionMulValues.isEmpty()) {
			qFilter.and("memberscopeentity.dimension", "in", dimensionMulValues);
		}
	}

	/**
	 * Loads the schema dynamic only the first time a key is requested.
	 */
	private SchemaDimMemPermissionServiceImpl getSchemaDimMemPermissionServiceImpl(Long schemaPk) {
		SchemaDimMemPermissionServiceImpl service = schemaServiceMap.get(schemaPk);
		if (service == null) {
			DimensionMemberPermBusinessDynamic dynamic = DimensionMemberPermBusinessDynamic.create(schemaPk);
			service = new SchemaDimMemPermissionServiceImpl(dynamic);
			schemaServiceMap.put(schemaPk, service);
		}
		return service;
	}


}
