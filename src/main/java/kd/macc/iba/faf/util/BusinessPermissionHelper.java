/*
 * Builds permission data for analysis-model queries: organisation lists from the platform
 * permission service, query filters from the current user's dimension-member permissions, and
 * visible value lists for enumeration dimensions. getPermFilter and getF7PermFilter share
 * getConditionPermFilter, which loads the permissions for the model's analysis system and matches
 * them against the model's dimensions. For each restricted dimension, addDimensionFilter appends
 * one or more QFilters, and these are then ANDed together. getEnumPermValues walks the same
 * permissions but yields the enum values that stay visible for each enumeration dimension. A null
 * result from the filter methods means no restriction applies.
 */
package kd.macc.iba.faf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.iba.enums.DimensionTypeEnum;
import kd.macc.iba.faf.bservice.perm.DimMemPermissionServiceHelper;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 基础资料权限
 *
 */
public class BusinessPermissionHelper {
    /**
     * 获取用户有权限的组织
     */
    public static List<Long> getPermissionList(Long userId, String appId, String entityNumber, String permItemId) {
        // "15" is passed unchanged to both the permission query and getAllOrg; when the user holds
        // all-org permission, the full organisation list is fetched instead of the partial result.
        HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, entityNumber, permItemId);
        List<Long> permissionOrgIds;
        if (allPermOrg.hasAllOrgPerm()) {
            permissionOrgIds = OrgUnitServiceHelper.getAllOrg("15");
        } else {
            permissionOrgIds = allPermOrg.getHasPermOrgs();
        }
        return permissionOrgIds;
    }

    /**
     * 先从faf应用获取,如果为空,从pa应用获取
     */
    public static List<Long> getUnionAppPermissionList(Long userId, String entityNumber, String permItemId) {
        List<Long> result = getPermissionList(userId, "faf", entityNumber, permItemId);
        // Falls back to the "pa" app only when faf gives null or an empty list, so a non-empty faf
        // list is returned even if pa would grant more organisations.
        if (result == null || result.isEmpty()) {
            result = getPermissionList(userId, "pa", entityNumber, permItemId);
        }
        return result;
    }

    /**
     * 获取权限filter
     * 过滤范围根据用户维度权限而定
     */
    public static QFilter getPermFilter(DynamicObject analysisModel) {
        // Every dimension permission is considered, and the filter key is the dimension number
        // itself, so the filter targets fields named after the dimensions.
        return getConditionPermFilter(analysisModel, key -> true, Function.identity());
    }

    /**
     * 获取权限filter,for基础资料F7过滤
     */
    public static QFilter getF7PermFilter(DynamicObject analysisModel, String dimNumber) {
        // Only the given dimension's permission is used and its key is mapped to "id", so the
        // filter applies to the primary key of the base data listed in the F7.
        return getConditionPermFilter(analysisModel, key -> key.equals(dimNumber), t -> "id");
    }

    /**
     * Returns an empty map for a null model or undefined permissions; otherwise it maps dimension
     * numbers to visible enum values, covering only model dimensions that are enumerations with a
     * real in/not-in restriction. Collectors.toMap throws on duplicate keys, so the resulting
     * dimension numbers must be unique.
     */
    public static Map<String, List<String>> getEnumPermValues(DynamicObject analysisModel) {
        Map<String, List<String>> resultMap = new HashMap<>(16);
        if (null == analysisModel) {
            return resultMap;
        }
        Long anaSystemId = analysisModel.getLong("analysis_system_id");
        UserDimMemPermission dimMemPermission = DimMemPermissionServiceHelper.queryAllDimPerm(anaSystemId);
        if (dimMemPermission.getUndefine()) {
            return resultMap;
        }
        Map<String, DimMemPermission> permissions = dimMemPermission.getPermissions();
        // 获取模型维度信息
        AnalysisModelDimension modelDimension = new AnalysisModelDimension(analysisModel);
        LinkedHashMap<String, Dimension> dimensionMap = modelDimension.getDimensionMap();
        return permissions.entrySet().stream()
                .filter(entry -> dimensionMap.containsKey(entry.getKey()))
                .map(entry -> getEnumDimPermValues(entry.getValue(), dimensionMap.get(entry.getKey())))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(t -> t.item1, t -> t.item2));
    }

    /**
     * Returning null means "no restriction", and the caller's nonNull filter then drops the entry.
     */
    private static Tuple<String, List<String>> getEnumDimPermValues(DimMemPermission permission, Dimension dimension) {
        if (DimensionTypeEnum.DENUMS != dimension.getDimensionType()) {
            return null;
        }
        // 不受限
        if (permission.getAll()) {
            return null;
        }
        boolean inNotEmpty = null != permission.getIn() && !permission.getIn().isEmpty();
        boolean notInNotEmpty = null != permission.getNotIn() && !permission.getNotIn().isEmpty();
        if (!inNotEmpty && !notInNotEmpty) {
            return null;
        }

        DynamicObject dimensionDy = dimension.getDimensionDy();
        // A non-empty in-list takes precedence and notIn is used only when in is empty; with enum
        // values A, B, C, in = [A] gives [A], while only notIn = [A] gives [B, C].
        Predicate<String> visiblePredict = t -> inNotEmpty ? permission.getIn().contains(t) : !permission.getNotIn().contains(t);

        List<String> visibleValues = dimensionDy.getDynamicObjectCollection("entryentityenums").stream()
                .map(t -> t.getString("value"))
                .filter(visiblePredict)
                .collect(Collectors.toList());

        return Tuple.create(dimension.getNumber(), visibleValues);
    }


    /**
     * 获取条件权限过滤器
     */
    private static QFilter getConditionPermFilter(DynamicObject analysisModel, Predicate<String> predicate, Function<String, String> filterKeyFun) {
        if (null == analysisModel) {
            return null;
        }
        Long anaSystemId = analysisModel.getLong("analysis_system_id");
        UserDimMemPermission dimMemPermission = DimMemPermissionServiceHelper.queryAllDimPerm(anaSystemId);
        if (dimMemPermission.getUndefine()) {
            return null;
        }
        Map<String, DimMemPermission> permissions = dimMemPermission.getPermissions();
        // 获取模型维度信息
        AnalysisModelDimension modelDimension = new AnalysisModelDimension(analysisModel);
        LinkedHashMap<String, Dimension> dimensionMap = modelDimension.getDimensionMap();
        List<QFilter> filters = new ArrayList<>();
        permissions.entrySet().stream()
                .filter(entry -> predicate.test(entry.getKey()))
                .forEach(entry -> addDimensionFilter(filters, entry.getKey(), dimensionMap, entry.getValue(), filterKeyFun));
        // All dimension filters are ANDed; when no dimension added anything the result is null,
        // which callers read as "no filter".
        return filters.stream().reduce((p, q) -> p.and(q)).orElse(null);
    }

    /**
     * Adds nothing for dimensions absent from the model, for DATE and OTHER types, or for
     * unrestricted permissions; otherwise the notDiff flag decides whether the dimension's empty
     * value also passes.
     */
    private static void addDimensionFilter(List<QFilter> filters, String dimNumber, Map<String, Dimension> dimensionMap, DimMemPermission permission, Function<String, String> filterKeyFun) {
        if (!dimensionMap.containsKey(dimNumber)) {
            return;
        }
        Dimension dimension = dimensionMap.get(dimNumber);
        DimensionTypeEnum dimensionType = dimension.getDimensionType();
        if (DimensionTypeEnum.DATE == dimensionType) {
            return;
        }
        if (DimensionTypeEnum.OTHER == dimensionType) {
            return;
        }
        // 不受限
        if (permission.getAll()) {
            return;
        }
        Object emptyValue = getDimensionEmptyValue(dimension);
        boolean inNotEmpty = null != permission.getIn() && !permission.getIn().isEmpty();
        boolean notInNotEmpty = null != permission.getNotIn() && !permission.getNotIn().isEmpty();
        String filterKey = filterKeyFun.apply(dimNumber);
        // With notDiff and an in-list, the empty value joins the allowed set: in = [1, 2] on a
        // Long-keyed dimension becomes "in {1, 2, 0}".
        if (permission.getNotDiff() && inNotEmpty) {
            Set<Object> valSet = Stream.concat(permission.getIn().stream(), Stream.of(emptyValue)).collect(Collectors.toSet());
            filters.add(new QFilter(filterKey, "in", valSet));
            return;
        }
        // With notDiff and only a not-in list, a row passes if it avoids the excluded values or
        // holds the empty value.
        if (permission.getNotDiff() && notInNotEmpty) {
            filters.add(new QFilter(filterKey, "not in", permission.getNotIn())
                    .or(new QFilter(filterKey, "=", emptyValue)));
            return;
        }
        // Reaching here with notDiff means both lists are empty, so only empty-valued rows pass.
        // Without notDiff, the in and not-in filters are added separately and later ANDed, and the
        // "!=" filter keeps empty values out when a not-in list is given.
        if (permission.getNotDiff()) {
            filters.add(new QFilter(filterKey, "=", emptyValue));
        }
        if (inNotEmpty) {
            filters.add(new QFilter(filterKey, "in", permission.getIn()));
        }
        if (notInNotEmpty) {
            filters.add(new QFilter(filterKey, "not in", permission.getNotIn()));
            filters.add(new QFilter(filterKey, "!=", emptyValue));
        }
    }

    /**
     * The empty value is " " for enumeration dimensions. For base-data dimensions it is 0L when
     * the source entity has a Long primary key and " " otherwise. Every other dimension type gets
     * 0L.
     */
    private static Object getDimensionEmptyValue(Dimension dimension) {
        if (DimensionTypeEnum.DENUMS == dimension.getDimensionType()) {
            return " ";
        }
        if (DimensionTypeEnum.DATABASE == dimension.getDimensionType()) {
            String srcEntityNum = dimension.getSrcEntityNum();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(srcEntityNum);
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            if (primaryKey instanceof LongProp) {
                return 0L;
            } else {
                return " ";
            }
        }
        return 0L;
    }
}
