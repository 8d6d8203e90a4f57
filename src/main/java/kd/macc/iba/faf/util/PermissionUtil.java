/*
 * Turns the dimension-member permissions a user holds in an analysis model into ORM query filters
 * and into record-by-record visibility checks. Permissions come from
 * DimMemPermissionServiceHelper, keyed by user and model, and arrive as a map from dimension
 * number to DimMemPermission. The filter builders turn the in/not-in member sets into QFilter
 * conditions on dimension fields or member ids, and executeF7Filter narrows one dimension's member
 * list. The bulk helpers fetch permissions once per model and rewrite the in/not-in sets in place
 * as Long or String values, so that later contains checks match the type of the record values. A
 * model id that is null or 0 disables filtering in every method.
 */
package kd.macc.iba.faf.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.entity.DimensionValue;
import kd.macc.iba.enums.DimensionTypeEnum;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.DimMemPermissionServiceHelper;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.model.anasystem.Dimension;

public class PermissionUtil {
    /**
     * Returns one condition per restricted dimension; an empty list means no restriction, and the
     * caller decides how to combine the conditions.
     */
    public static List<QFilter> getDimPermissionFilter(Long sysPk, Set<Object> dimensionMulValues){
        List<QFilter> qFilters = new ArrayList<>(10);
        //模型ID为空或为0时不做过滤
        if (sysPk == null || sysPk == 0L) {
            return qFilters;
        }
        // Collects the numbers of the model's dimensions with dimensiontype "6", because these
        // need a blank-value match on a space rather than on 0 when empty values are let through
        // below.
        DynamicObjectCollection enums = QueryServiceHelper.query("pa_dimension", "id, number", new QFilter[]{new QFilter("system", "=", sysPk).and(new QFilter("dimensiontype", "=", "6"))});
        Set<String> enumNumberSet = (Set<String>) enums.stream().map(x->x.getString("number")).collect(Collectors.toSet());

        long currUserId = RequestContext.get().getCurrUserId();
        UserDimMemPermission permission = DimMemPermissionServiceHelper.queryDimPerm(currUserId, sysPk, dimensionMulValues);
        // A null permission result also yields an empty list, so the user sees everything.
        if (permission != null) {
            // 未定义权限，不做过滤
            if (Boolean.TRUE.equals(permission.getUndefine())){
                return qFilters;
            }
            Map<String, DimMemPermission> permissions = permission.getPermissions();
            for (Map.Entry<String, DimMemPermission> permEntry : permissions.entrySet()) {
                //维度编码和维度权限
                DimMemPermission value = permEntry.getValue();
                // Only entries whose getAll is exactly FALSE add a condition; a null getAll is
                // skipped just like TRUE.
                if (Boolean.FALSE.equals(value.getAll())) {
                    // Uses "in" whenever the in set has members, otherwise "not in" with the notIn
                    // set; for example in={101,102} gives "code in (101,102)", while an empty in
                    // set with notIn={7} gives "code not in (7)".
                    String cp = value.getIn() != null && !value.getIn().isEmpty() ? "in" : "not in";
                    QFilter qFilter = new QFilter(permEntry.getKey(), cp,
                            cp.equals("in") ? value.getIn() : value.getNotIn());
                    // When getNotDiff is TRUE, rows whose field is null or blank also pass, so
                    // records without a value for this dimension stay visible.
                    if (Boolean.TRUE.equals(value.getNotDiff())) {
                        // 同时放行空值数据，枚举维度的空值为空格，其余为0
                        if (enumNumberSet.contains(permEntry.getKey())){
                            qFilter.or(new QFilter(permEntry.getKey(), "is null", null).or(permEntry.getKey(),"=", " "));
                        } else{
                            qFilter.or(new QFilter(permEntry.getKey(), "is null", null).or(permEntry.getKey(),"=", 0L));
                        }

                    }
                    // The field name is the map key, so it must match the dimension-number column
                    // of the queried entity.
                    qFilters.add(qFilter);
                }
            }
        }
        return qFilters;
    }

    /**
     * 维度只有一个时，可以直接用ID过滤
     * @param sysPk 维度所属模型
     * @param dimensionMulValue 维度ID
     * @return 维度成员ID过滤条件，无需过滤时返回null
     */
    public static QFilter getPermissionIdFilter(Long sysPk, Object dimensionMulValue) {
        // 模型ID为空或为0，或没有维度时不做过滤
        if (sysPk == null || sysPk == 0L || dimensionMulValue == null) {
            // Returns null rather than an always-true filter, so callers must check for null
            // before adding it to a query.
            return null;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        UserDimMemPermission permission = DimMemPermissionServiceHelper.queryDimPerm(currUserId, sysPk, Collections.singleton(dimensionMulValue));

        if (permission != null) {
            // 未定义权限，不做过滤
            if (Boolean.TRUE.equals(permission.getUndefine())){
                return null;
            }
            Map<String, DimMemPermission> permissions = permission.getPermissions();
            for (Map.Entry<String, DimMemPermission> permEntry : permissions.entrySet()) {
                //维度编码和维度权限
                DimMemPermission value = permEntry.getValue();
                if (Boolean.FALSE.equals(value.getAll())) {
                    String cp = value.getIn() != null && !value.getIn().isEmpty() ? "in" : "not in";
                    // Filters on the member "id" instead of on a dimension field, because the
                    // query runs on the member table of the single requested dimension.
                    QFilter qFilter = new QFilter("id", cp,
                            cp.equals("in") ? value.getIn() : value.getNotIn());
                    // Returns on the first restricted entry; any later entries are not looked at.
                    return qFilter;
                }
            }
        }
        return null;
    }

    /**
     * Queries every dimension of the model for the given user rather than the current one; null
     * when the model id is null or 0.
     */
    public static UserDimMemPermission getAllDimPermission(Long userId, Long sysPk){

        //模型ID为空或为0时不查询
        if (sysPk == null || sysPk == 0L) {
            return null;
        }
        return  DimMemPermissionServiceHelper.queryAllDimPerm(userId, sysPk);
    }

    /**
     * Same guard as above, but for the current user and a single dimension; dimensionMulValue is
     * passed on without a null check.
     */
    public static UserDimMemPermission getDimPermission(Long sysPk, Object dimensionMulValue){
        //模型ID为空或为0时不查询
        if (sysPk == null || sysPk == 0L) {
            return null;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        return DimMemPermissionServiceHelper.queryDimPerm(currUserId, sysPk, Collections.singleton(dimensionMulValue));
    }

    /**
     * Starts from the always-true "1=1" so that callers can always AND the result, and only
     * narrows it for the dimension's own permission entry.
     */
    public static QFilter executeF7Filter(Dimension dimension){
        QFilter filter = QFilter.of("1=1");
        if(Objects.isNull(dimension)){
            return filter;
        }
        // The model id comes from the dimension's data object; a 0 here makes getDimPermission
        // return null and the unfiltered result is returned.
        long sysPk = dimension.getDimensionDy().getLong("system_id");
        UserDimMemPermission dimPermission = getDimPermission(sysPk, dimension.getId());
        if(dimPermission == null){
            return filter;
        }
        for(Map.Entry<String , DimMemPermission> dimMemPermissionEntry :dimPermission.getPermissions().entrySet()){
            String key = dimMemPermissionEntry.getKey();
            String dimNumber = dimension.getNumber();
            // Entries for other dimensions are ignored even if the service returned them.
            if(!key.equals(dimNumber)){
                continue;
            }
            DimMemPermission valueDimMemPermission = dimMemPermissionEntry.getValue();
            if(Boolean.TRUE.equals(valueDimMemPermission.getAll())){
                continue;
            }
            // Only DATABASE, PERIOD and ASSISTANTDATA dimensions filter by member id; other types
            // keep the filter unchanged.
            DimensionTypeEnum dimensionType = dimension.getDimensionType();
            switch (dimensionType){
                case DATABASE:
                // 会计期间
                case PERIOD:
                // 辅助资料
                case ASSISTANTDATA:
                    // In and not-in are both ANDed when present, so a member must be in the in set
                    // and also outside the notIn set.
                    if (CollectionUtils.isNotEmpty(valueDimMemPermission.getIn())) {
                        filter = filter.and(new QFilter("id","in", valueDimMemPermission.getIn()));
                    }
                    if (CollectionUtils.isNotEmpty(valueDimMemPermission.getNotIn())) {
                        filter = filter.and(new QFilter("id","not in", valueDimMemPermission.getNotIn()));
                    }
                    // A restricted permission with no members in either set and notDiff set grants
                    // nothing, so the filter is replaced by the always-false "1=-1" and the member
                    // list comes back empty.
                    if(CollectionUtils.isEmpty(valueDimMemPermission.getIn())
                            && CollectionUtils.isEmpty(valueDimMemPermission.getNotIn())
                            && valueDimMemPermission.getNotDiff()){
                        filter=QFilter.of("1=-1");
                    }
                    break;
                default:
                    break;
            }
        }
        return filter;
    }

    /**
     * Keeps only the risk events the user may see. Each event's risk item gives the model, the
     * model's permissions are loaded once, and then the default dimensions, the other dimensions
     * and finally the dimensions the risk item lacks are checked in turn; a null array yields an
     * empty list and a null userId means the current user.
     */
    public static List<DynamicObject> validatePermission(DynamicObject[] riskEvents, Long userId) {
        // 按用户维度权限过滤风险事件
       if (userId == null) {
           userId = RequestContext.get().getCurrUserId();
       }
       // Both maps cache per model id for the length of this call only, so events of the same
       // model reuse one permission lookup and one id-to-number map.
       Map<Long, UserDimMemPermission> userDimMemPermissionMap= new HashMap<>(8);
       Map<Long,Map<Long,String>> dimensionNumberMap = new HashMap<>(8);
       //新建集合，存放符合条件的riskEvents
       List<DynamicObject> riskEventsList = new ArrayList<>(10);
       if (riskEvents == null) {
           return riskEventsList;
       }
       for (DynamicObject riskEvent : riskEvents) {
           boolean hasPermission = true;

           //维度信息里面只要存在一个无权限，则事件看不到
           // 1. 取风险事件的模型ID
           DynamicObject riskItem = riskEvent.getDynamicObject("riskitem");
           DynamicObject riskIteObj = BusinessDataServiceHelper.loadSingleFromCache(riskItem.getLong("id"), "iba_riskitem");
           long systemId = riskIteObj.getLong("model_id");

           //按模型缓存用户维度权限
           UserDimMemPermission userDimMemPermission = userDimMemPermissionMap.get(systemId);
           if (userDimMemPermission==null) {
               userDimMemPermission = getAllDimPermission(userId, systemId);
               userDimMemPermissionMap.put(systemId, userDimMemPermission);
           }
           //已定义权限时逐维度校验，未定义时直接放行
           if (userDimMemPermission != null && userDimMemPermission.getUndefine() != Boolean.TRUE) {
               Map<String, DimMemPermission> permissions = userDimMemPermission.getPermissions();
               for (Map.Entry<String, DimMemPermission> entry : permissions.entrySet()) {
                   DimMemPermission dimMemPermission = entry.getValue();
                   // Converts the in set, or else the notIn set but never both, to Long when its
                   // first element is an Integer or Long. The cached DimMemPermission is changed
                   // in place, so a Long org or period id from the event can match it with
                   // contains.
                   if (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(dimMemPermission.getDpt()) || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                       //维度权限中的数据要求是long型，需要将整型转成Long
                       if (dimMemPermission.getIn()!=null && !dimMemPermission.getIn().isEmpty() && dimMemPermission.getIn().stream().findFirst().isPresent()
                               && (dimMemPermission.getIn().stream().findFirst().get() instanceof Integer || dimMemPermission.getIn().stream().findFirst().get() instanceof Long)) {
                           Set<Object>  longSet = dimMemPermission.getIn().stream().map(DataType.LongType::convertValue).collect(Collectors.toSet());
                           dimMemPermission.setIn(longSet);
                       } else if (dimMemPermission.getNotIn()!=null && !dimMemPermission.getNotIn().isEmpty() && dimMemPermission.getNotIn().stream().findFirst().isPresent()
                               && (dimMemPermission.getNotIn().stream().findFirst().get() instanceof Integer || dimMemPermission.getNotIn().stream().findFirst().get() instanceof Long)) {
                           Set<Object>  longSet = dimMemPermission.getNotIn().stream().map(DataType.LongType::convertValue).collect(Collectors.toSet());
                           dimMemPermission.setNotIn(longSet);
                       }
                   }

               }

               //查出模型下所有维度的Number
               DynamicObjectCollection dimensionCollections = QueryServiceHelper.query("iba_dimension", "id, number", new QFilter[]{new QFilter("system", "=", systemId)});
               // The id-to-number map is built only for the first event of each model and reused
               // after that.
               Map<Long, String> collect = dimensionNumberMap.get(systemId);
               if (collect == null) {
                   collect = dimensionCollections.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("number")));
                   dimensionNumberMap.put(systemId, collect);
               }

                // Records every dimension the risk item uses, so the last pass only judges
                // dimensions the item does not have.
                List<String> containsDims = new ArrayList<>(10);
               // 基础维度
               MulBasedataDynamicObjectCollection defaultdimensions = (MulBasedataDynamicObjectCollection) riskIteObj.get("defaultdimension");
               for (DynamicObject dimension : defaultdimensions) {
                   long dimensionId = dimension.getLong("fbasedataid_id");

                   String dimensionNumber = collect.get(dimensionId);

                   //组织维度取事件的组织，其余基础维度取事件的期间
                   String entityName = dimension.getDynamicObject("fbasedataid").getDynamicObject("dimensionsource").getString("number");
                   DimMemPermission dimMemPermission = permissions.get(dimensionNumber);


                   // Added before the null check, so a used dimension without a permission entry
                   // still counts as covered and never triggers the member-only rule below.
                   containsDims.add(dimensionNumber);

                   if (dimMemPermission == null ) {
                       continue;
                   }
                   if(dimMemPermission.getAll() == Boolean.TRUE) {
                       continue;
                   }
                   // Summary-only permission hides the event, but the loop continues rather than
                   // breaking so the remaining dimensions are still recorded in containsDims.
                   if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                       hasPermission = false;
                        continue;
                   }
                   Long value = 0L;
                   if ("bos_org".equals(entityName)) {
                       value = riskEvent.getLong("org_id");
                   } else {
                       value = riskEvent.getLong("period_id");
                   }

                   Set<Object> in = dimMemPermission.getIn();
                   Set<Object> notIn = dimMemPermission.getNotIn();
                   // Fails when the in set is non-empty and lacks the value, or the notIn set
                   // contains it; for example in={1001,1002} with org_id 1003 hides the event.
                   if ((in != null && !in.isEmpty() && !in.contains(value)) || (notIn!=null && !notIn.isEmpty() && notIn.contains(value))) {
                       hasPermission = false;
                       // Breaking early leaves later dimensions unrecorded, which does not matter
                       // because the event is already hidden.
                       break;
                   }
               }

               //其他维度
               Map<Long,Object> otherDimMap = new HashMap<>(8);

               // Values of the other dimensions come from the event's JSON tag, parsed into
               // DimensionValue objects and keyed by dimension id.
               if (riskEvent.containsProperty("otherdimensionvalue_tag")) {
                   String otherDimensionValueTag = riskEvent.getString("otherdimensionvalue_tag");
                   List<DimensionValue> otherDimensions = JSON.parseObject(otherDimensionValueTag, new TypeReference<List<DimensionValue>>() {});
                   if (otherDimensions!=null&&!otherDimensions.isEmpty()) {
                       otherDimMap = otherDimensions.stream().collect(Collectors.toMap(x -> x.getDimensionId(), x -> x.getValue()));
                   }
               }
               MulBasedataDynamicObjectCollection otherDimensions = (MulBasedataDynamicObjectCollection) riskIteObj.get("otherdimension");
               for (DynamicObject dimension : otherDimensions) {
                   long dimensionId = dimension.getLong("fbasedataid_id");

                   String dimensionNumber = collect.get(dimensionId);

                   DimMemPermission dimMemPermission = permissions.get(dimensionNumber);


                   containsDims.add(dimensionNumber);

                   if (dimMemPermission == null ) {
                       continue;
                   }
                   if(dimMemPermission.getAll() == Boolean.TRUE) {
                       continue;
                   }

                   if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())){
                       hasPermission = false;
                       continue;
                   }
                   // The value is null when the tag has no entry for this dimension, so any
                   // non-empty in set without null hides the event; the value keeps whatever type
                   // the JSON parse produced.
                   Object value = otherDimMap.get(dimensionId);
                   Set<Object> in = dimMemPermission.getIn();
                   Set<Object> notIn = dimMemPermission.getNotIn();
                   if ((in != null && !in.isEmpty() && !in.contains(value)) || (notIn!=null && !notIn.isEmpty() && notIn.contains(value))) {
                       hasPermission = false;
                       break;
                   }
               }

               //风险指标未包含的维度，若权限为仅明细，则事件不可见
              for(Map.Entry<String, DimMemPermission> entry : permissions.entrySet()){
                  //包含的维度已按维度值校验过
                  if (containsDims.contains(entry.getKey())){
                      continue;
                  }
                   DimMemPermission dimMemPermission = entry.getValue();
                   // A member-only permission on a dimension the risk item does not carry means
                   // the event cannot be matched to a member, so it is hidden; other permission
                   // types let it through.
                   if (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(dimMemPermission.getDpt())){
                       hasPermission = false;
                       break;
                   }
              }

               //有权限的风险事件加入结果
               if (hasPermission) {
                   // Events keep their input order in the result.
                   riskEventsList.add(riskEvent);
               }

           } else {
               riskEventsList.add(riskEvent);
           }
       }
       return riskEventsList;
    }

    // 全量查询模型维度权限
    public static Map<Long,UserDimMemPermission> getUserDimMemPermissionMap(Map<Object, DynamicObject> agentIndexMap) {
        // Fetches the current user's permissions once per distinct anasystem_id among the values.
        // A null result is not stored, so it is fetched again for every later entry of that model,
        // and callers find no key for it.
        Map<Long,UserDimMemPermission> userDimMemPermissionMap = new HashMap<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        //按模型缓存当前用户的维度权限
        for (DynamicObject agentIndex: agentIndexMap.values()
        ) {
            // 查用户模型权限
            long anaSystemId = agentIndex.getLong("anasystem_id");
            UserDimMemPermission allDimPermission = userDimMemPermissionMap.get(anaSystemId);
            if (allDimPermission == null) {
                allDimPermission = getAllDimPermission(currUserId,anaSystemId);
                if (allDimPermission != null) {
                    Map<String, DimMemPermission> permissions = allDimPermission.getPermissions();
                    for (Map.Entry<String, DimMemPermission> dimEntry : permissions.entrySet()) {
                        DimMemPermission dimMemPermission = dimEntry.getValue();
                        if (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(dimMemPermission.getDpt()) || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                            //维度权限中的数据统一转成字符串
                            if (dimMemPermission.getIn()!=null&&!dimMemPermission.getIn().isEmpty()  && dimMemPermission.getIn().stream().findFirst().isPresent()) {
                                Set<Object> longSet = dimMemPermission.getIn().stream().map(DataType.StringType::convertValue).collect(Collectors.toSet());
                                dimMemPermission.setIn(longSet);
                            }else if (dimMemPermission.getNotIn()!=null&&!dimMemPermission.getNotIn().isEmpty() && dimMemPermission.getNotIn().stream().findFirst().isPresent()) {
                                Set<Object> longSet = dimMemPermission.getNotIn().stream().map(DataType.StringType::convertValue).collect(Collectors.toSet());
                                dimMemPermission.setNotIn(longSet);
                            }
                        }

                    }
                    userDimMemPermissionMap.put(anaSystemId,allDimPermission);
                }

            }
        }
        return userDimMemPermissionMap;
    }

    // 验证维度权限
    public static boolean validatePermission(DimMemPermission dimMemPermission, String value) {
        // A null permission, or one whose getAll is TRUE, grants access and summary-only
        // permission denies it. Otherwise the in and notIn sets are checked; for example
        // in={"10","11"} with value "12" returns false.
        boolean hasPermission = true;
        if (dimMemPermission != null) {
            if (dimMemPermission.getAll()!=Boolean.TRUE) {
                if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                    return false;
                }
                Set<Object> in = dimMemPermission.getIn();
                Set<Object> notIn = dimMemPermission.getNotIn();
                // The value is a String, so a set still holding Long values never contains it; the
                // sets must have been converted first, as getUserDimMemPermissionMap does.
                if ((in != null && !in.isEmpty() && !in.contains(value)) || (notIn!=null && !notIn.isEmpty() && notIn.contains(value))) {
                    hasPermission = false;
                } else {
                    hasPermission = true;
                }
            } else {
                return true;
            }
        }
        return hasPermission;
    }
}
