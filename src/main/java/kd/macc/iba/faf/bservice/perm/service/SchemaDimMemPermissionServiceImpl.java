/*
 * Wraps one loaded permission schema and turns its two entry collections into permission objects
 * and report rows. Member-scope entries become per-dimension DimMemPermission values keyed by
 * dimension number, or report dataset rows filtered by dimension, data permission type and
 * permission type. Permission-object entries become first-column rows naming the user, user group
 * or role the schema applies to. The firstColumns list is created on first access and filled by
 * the caller, which later reads it back to join with this schema's dataset.
 */
package kd.macc.iba.faf.bservice.perm.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.DimensionMemberPermBusinessDynamic;
import kd.macc.iba.faf.bservice.perm.PermObjectTypeEnum;
import kd.macc.iba.faf.bservice.perm.PermissionTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermRptFirstColumn;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermRptParam;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.SchemaDimMemPermission;
import kd.macc.iba.faf.bservice.system.Dimension;

/**
 * @文件描述: 方案的维度成员权限的服务
 */

public class SchemaDimMemPermissionServiceImpl implements DimMemPermissionService {
	/**
	 * Loaded schema whose member-scope and permission-object entries every method reads.
	 */
	private final DimensionMemberPermBusinessDynamic dynamic;
	/**
	 * Null until getFirstColumns is first called.
	 */
	private List<DimMemPermRptFirstColumn> firstColumns;

	public SchemaDimMemPermissionServiceImpl(DimensionMemberPermBusinessDynamic dynamic) {
		this.dynamic = dynamic;
	}

	public DimensionMemberPermBusinessDynamic getDynamic() {
		return dynamic;
	}

	/**
	 * Keys the result by dimension number, so if two entries share a dimension number the later
	 * one replaces the earlier.
	 */
	public SchemaDimMemPermission querySchemaDimMemPermission(Set<Object> dimensionMulValues) {
		DynamicObjectCollection memberScopeEntry = getDynamic().getMemberScopeEntry();
		Map<String, DimMemPermission> permissions = new HashMap<>(memberScopeEntry.size());
		for (DynamicObject entry : memberScopeEntry) {
			// A null set means no dimension filter, but an empty set skips every entry because
			// contains is always false.
			if (dimensionMulValues != null && !dimensionMulValues.contains(entry.get("dimension.id"))) {
				continue;
			}
			DimMemPermission dmPerm = buildDimMemPermission(entry);
			String number = entry.getString("dimension.number");
			permissions.put(number, dmPerm);
		}
		SchemaDimMemPermission permission = new SchemaDimMemPermission();
		permission.setSysPk(getDynamic().getSystemPk());
		permission.setPermissions(permissions);
		return permission;
	}

	/**
	 * 构建维度成员权限
	 *
	 * @param entry 维度成员权限行
	 * @return 维度成员权限
	 */
	private DimMemPermission buildDimMemPermission(DynamicObject entry) {
		DimMemPermission dmPerm = new DimMemPermission();
		String datapermtype = entry.getString("datapermtype");
		dmPerm.setDpt(datapermtype);
		// ALL and SUMMARY carry no member list; every other type, including MEMBER_AND_SUMMARY,
		// reads the permission type and member scope below.
		if (DataPermTypeEnum.ALL.eq(datapermtype)) {
			dmPerm.setAll(true);
		} else if (DataPermTypeEnum.SUMMARY.eq(datapermtype)) {
			dmPerm.setAll(false);
			dmPerm.setNotDiff(true);
		} else {
			dmPerm.setAll(false);
			if (DataPermTypeEnum.MEMBER_AND_SUMMARY.eq(datapermtype)) {
				dmPerm.setNotDiff(true);
			}
			String permissiontype = entry.getString("permissiontype");
			String datascope = entry.getString("datascopev_tag");
			Set<Object> objs = toObjList(entry.get("dimension_id"), datascope);
			// A permission type that is neither IN nor NOT_IN leaves both member sets unset.
			if (PermissionTypeEnum.IN.eq(permissiontype)) {
				dmPerm.setIn(objs);
			} else if (PermissionTypeEnum.NOT_IN.eq(permissiontype)) {
				dmPerm.setNotIn(objs);
			}
		}
		return dmPerm;
	}

	/**
	 * Splits the comma list and converts each piece with the dimension's data type; for example
	 * "1001,,1002" yields two values because empty pieces are skipped, and an empty scope returns
	 * an immutable empty set without loading the dimension.
	 */
	private Set<Object> toObjList(Object pkvalue, String datascope) {
		if (StringUtils.isEmpty(datascope)) {
			return Collections.emptySet();
		}
		Dimension dimension = Dimension.create(pkvalue);
		DataType dataType = dimension.getDataType();
		String[] split = datascope.split(",");
		HashSet<Object> hashSet = new HashSet<>();
		for (String str: split) {
			if (!StringUtils.isEmpty(str)) {
				Object obj = dataType.convertValue(str);
				hashSet.add(obj);
			}
		}
		return hashSet;
	}

	/**
	 * The passed user number and name act as defaults for every row and are overwritten only for
	 * rows whose object type is user.
	 */
	public List<DimMemPermRptFirstColumn> buildRptDimMemPermFirst(String userNumber,
														   String userName,
														   PermObjectTypeEnum filterType,
														   Set<String> filterObjectId) {
		DynamicObjectCollection permObjectEntry = getDynamic().getPermObjectEntry();
		List<DimMemPermRptFirstColumn> list = new ArrayList<>(permObjectEntry.size());
		for (DynamicObject entry : permObjectEntry) {
			String type = entry.getString("permobjecttype");
			// A null filter type accepts every object type.
			if (filterType != null && !filterType.eq(type)) {
				continue;
			}
			String permobjectid = entry.getString("permobjectid");
			String number = entry.getString("objectnumber");
			String name = entry.getString("objectname");
			// A null or empty id set accepts every object id.
			if (filterObjectId != null && !filterObjectId.isEmpty() && !filterObjectId.contains(permobjectid)) {
				continue;
			}
			DimMemPermRptFirstColumn first = new DimMemPermRptFirstColumn();
			first.setUserNumber(userNumber);
			first.setUserName(userName);
			// The schema id is the key the report joins on against the member-scope dataset's id
			// column.
			first.setId((Long) getDynamic().getID());
			first.setSchemaNumber(getDynamic().getNumber());
			first.setSchemaName(getDynamic().getName());
			// Group and role rows keep the passed user columns, which are blank when called from
			// the general report path.
			if (PermObjectTypeEnum.BOS_USER.eq(type)) {
				first.setUserNumber(number);
				first.setUserName(name);
			} else if (PermObjectTypeEnum.BOS_USRGRP.eq(type)) {
				first.setUsgrpNumber(number);
				first.setUsgrpName(name);
			} else if (PermObjectTypeEnum.PERM_ROLE.eq(type)) {
				first.setRoleNumber(number);
				first.setRoleName(name);
			}
			list.add(first);
		}
		return list;
	}

	@Override
	public DimMemRptDataSet queryDataSet() {
		DynamicObjectCollection memberScopeEntry = getDynamic().getMemberScopeEntry();
		return new DimMemRptDataSet((Long) getDynamic().getID(), memberScopeEntry, Collections.emptyMap());
	}

	/**
	 * An entry must pass all three filters; a null or empty dimension set or an empty data permission
	 * type or permission type disables that filter.
	 */
	public DimMemRptDataSet queryDataSet(DimMemPermRptParam rptParam) {
		Set<Object> dimensionMulValues = rptParam.getDimensionMulValues();
		DynamicObjectCollection memberScopeEntry = getDynamic().getMemberScopeEntry();
		List<DynamicObject> collect = memberScopeEntry.stream()
				.filter(entry -> {
					if (dimensionMulValues != null && !dimensionMulValues.isEmpty()
							&& !dimensionMulValues.contains(entry.get("dimension.id"))) {
						return false;
					}
					if (StringUtils.isNotEmpty(rptParam.getDatapermtype())
							&& !Objects.equals(rptParam.getDatapermtype(), entry.getString("datapermtype"))) {
						return false;
					}
					return StringUtils.isEmpty(rptParam.getPermissiontype())
							|| Objects.equals(rptParam.getPermissiontype(), entry.getString("permissiontype"));
				})
				.collect(Collectors.toList());
		Long schemaPk = (Long) getDynamic().getID();
		return new DimMemRptDataSet(schemaPk, collect, rptParam.getDimMemberMap());
	}

	@Override
	public DataSet queryDataSet(Set<Object> dimList) {
		DynamicObjectCollection memberScopeEntry = getDynamic().getMemberScopeEntry();
		List<DynamicObject> collect = memberScopeEntry.stream()
				.filter(entry -> dimList.contains(entry.get("dimension.id"))).collect(Collectors.toList());
		Long schemaPk = (Long) getDynamic().getID();
		return new DimMemRptDataSet(schemaPk, collect,Collections.emptyMap());
	}

	/**
	 * Callers add to the returned list directly, so it is the same list instance on every call.
	 */
	public List<DimMemPermRptFirstColumn> getFirstColumns() {
		if (firstColumns == null) {
			firstColumns = new ArrayList<>();
		}
		return firstColumns;
	}
}
