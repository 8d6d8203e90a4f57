/*
 * Intersects an index query's dimension filters with the current user's dimension-member
 * permissions. The constructor binds a permission service to the index's system and the request's
 * user. cross first folds system-variable and date-range matches into the caller's params, which
 * mutates them. It then builds a fresh IndexCalcParam dimension by dimension, narrowing include
 * lists, widening exclude lists or rejecting the request with KDBizException. Dimensions the
 * caller did not filter are left out of the result entirely.
 */
package kd.macc.iba.faf.bservice.index.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.UserDimMemPermissionServiceImpl;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.faf.fas.enums.FAFSystemVariableEnum;

/**
 * 权限控制
 */
public class IndexDimensionPermService {

    private static final Log logger = LogFactory.getLog(IndexDimensionPermService.class);

    private final Index index;

    private final UserDimMemPermissionServiceImpl udmpService;

    public IndexDimensionPermService(Index index) {
        this.index = index;
        this.udmpService = new UserDimMemPermissionServiceImpl(index.getSystemPk(), Long.valueOf(RequestContext.get().getCurrUserId()));
    }

    public IndexCalcParam cross(IndexCalcParam calcParam) {
        logger.info("faf.perm cross, input IndexCalcParam: {} ", calcParam);
        List<Dimension> dimensions = index.getDimensions();

        // Permissions for all index dimensions are fetched in one call and looked up later by
        // dimension number.
        Set<Object> dimensionMulValues = dimensions.stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
        UserDimMemPermission memPermission = udmpService.queryDimPerm(dimensionMulValues);

        List<Map<String, Object>> matchs = calcParam.getMatchs();
        for (Map<String, Object> match : matchs) {
            Object comparetype = match.get("comparetype");
            // A matching system variable overwrites the org dimension's values when it resolves to
            // a set; a between-date match overwrites the period dimension with the raw variable
            // array, which must be an Object[].
            if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(comparetype)) {
                Set<?> values = FAFSystemVariableEnum.getValues(match.get("variable"));
                if (values != null) {
                    calcParam.getParams().put(index.getOrg().getID(), values.toArray());
                }
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(comparetype)) {
                calcParam.getParams().put(index.getPeriod().getID(), (Object[]) match.get("variable"));
            }
        }

        IndexCalcParam crossParam = new IndexCalcParam();
        for (Dimension dimension : dimensions) {
            Long dimPk = (Long) dimension.getPkValue();
            if (!calcParam.getParams().containsKey(dimPk)) { // 维度未选择也有权限
                DimMemPermission unselectedDmp = memPermission.find(dimension.getNumber());
                if (unselectedDmp != null && !unselectedDmp.getAll() && !unselectedDmp.getNotDiff()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”没有不区分权限，需要选择具体有权限的维度成员。", "IndexDimensionPermService_0", "macc-faf-business", new Object[0]), dimension.getName()));
                }
            } else {
                // Registers the dimension with a null include list first, so every selected
                // dimension appears in the result even if no later branch fills it in.
                crossParam.getParams().put(dimPk, null);

                Object[] inArr = calcParam.getParams().get(dimPk);
                Object[] notArr = calcParam.getNotIn().get(dimPk);

                Set<Object> inSet = toValueSet(dimension, inArr);
                Set<Object> notSet = toValueSet(dimension, notArr);

                // 取用户的权限
                DimMemPermission dmp = memPermission.find(dimension.getNumber());
                // Without a permission record the selection passes through as chosen; date
                // dimensions keep the raw, unconverted include array and get no exclude list.
                if (dmp == null) {
                    if (dimension.isDate()) { // 时间维度无权限
                        crossParam.getParams().put(dimPk, inArr);
                        continue;
                    }

                    crossParam.getParams().put(dimPk, inSet == null ? null : inSet.toArray());
                    crossParam.getNotIn().put(dimPk, notSet == null ? null : notSet.toArray());
                    continue;
                }

                if (dmp.getAll()) { // 有全部权限
                    crossParam.getParams().put(dimPk, inSet == null ? null : inSet.toArray());
                    crossParam.getNotIn().put(dimPk, notSet == null ? null : notSet.toArray());
                    continue;
                }

                // Inside this loop the dimension is always selected, so a not-differentiated
                // SUMMARY permission always rejects the request here.
                if (!dmp.getNotDiff()) {
                    if (!calcParam.getParams().containsKey(dimPk)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”没有不区分权限，需要选择具体有权限的维度成员。", "IndexDimensionPermService_0", "macc-faf-business", new Object[0]), dimension.getName()));
                    }
                } else if (DataPermTypeEnum.SUMMARY.eq(dmp.getDpt())) {
                    if (calcParam.getParams().containsKey(dimPk)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”权限为不区分，不能选择具体维度成员。", "IndexDimensionPermService_1", "macc-faf-business", new Object[0]), dimension.getName()));
                    }
                }

                Set<Object> in = dmp.getIn();
                Set<Object> notIn = dmp.getNotIn();

                // For an explicit selection, a permission exclude list takes precedence over its
                // include list: selected {A,B,C} with permission include {B,C,D} yields {B,C}, and
                // with permission exclude {C} it yields {A,B}. An empty result is an error, not an
                // empty filter.
                if (inSet != null && !inSet.isEmpty()) {
                    if (notIn != null) {
                        inSet.removeAll(notIn);
                    } else if (in != null) {
                        inSet.retainAll(in);
                    }
                    if (inSet.isEmpty()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”所选维度成员均不在权限范围内。", "IndexDimensionPermService_2", "macc-faf-business", new Object[0]), dimension.getName()));
                    }
                    crossParam.getParams().put(dimPk, inSet.toArray());
                } else if (notSet != null && !notSet.isEmpty()) {
                    if (notIn != null) {
                        notSet.addAll(notIn);
                        crossParam.getParams().put(dimPk, null);
                        crossParam.getNotIn().put(dimPk, notSet.toArray());
                    } else if (in != null) {
                        HashSet<Object> set = new HashSet<>(in);
                        set.removeAll(notSet);
                        if (set.isEmpty()) {
                            throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”所选维度成员均不在权限范围内。", "IndexDimensionPermService_2", "macc-faf-business", new Object[0]), dimension.getName()));
                        }
                        crossParam.getParams().put(dimPk, set.toArray());
                    }
                } else {
                    // When no member values were chosen, e.g. an empty array, the permission's own
                    // lists become the filter.
                    if (in != null) {
                        crossParam.getParams().put(dimPk, in.toArray());
                    }
                    if (notIn != null) {
                        crossParam.getNotIn().put(dimPk, notIn.toArray());
                    }
                }
            }
        }
        logger.info("faf.perm cross, out IndexCalcParam: {} ", crossParam);
        return crossParam;
    }


    /**
     * Converts each raw value through the dimension's data type, so duplicates collapse after
     * conversion; null input yields null, which keeps "no list" apart from an empty list.
     */
    private Set<Object> toValueSet(Dimension dimension, Object[] inArr) {
        if (inArr == null) {
            return null;
        }
        Set<Object> set = new HashSet<>(inArr.length);
        for (Object obj : inArr) {
            set.add(dimension.getDataType().convertValue(obj));
        }
        return set;
    }
}
