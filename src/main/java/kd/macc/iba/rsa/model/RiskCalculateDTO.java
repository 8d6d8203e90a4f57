/*
 * Gathers the inputs for one risk calculation: an index key and number, organization and period
 * identifiers, the risk item record, trigger conditions and per-dimension filter values. The
 * public constructor fills the core fields through the private one, then adds the risk, period and
 * duty-organization data. rebuildParamMap later parses a JSON filter string into two maps keyed by
 * dimension id: params holds values to include and notInParams holds values to exclude.
 */
package kd.macc.iba.rsa.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.rsa.enums.TimeTypeEnum;

public class RiskCalculateDTO {
   private Long fasIndexPk;
   private String fasNumber;
   /**
    * Maps a dimension id to its accepted values; an empty array marks a dimension that only has
    * exclusions in notInParams.
    */
   private Map<Long, Object[]> params;
   private Map<Long, Object[]> notInParams;
   private String orgNumber;
   private String periodNumber;
   private List<RiskTriggerCondition> riskTriggerConditions;
   private DynamicObject riskItem;
   private Map<String, Long> otherDimensionMap;
   private Object[] orgIds;
   private Object periodId;
   private TimeTypeEnum timeTypeEnum;
   private String periodName;
   /**
    * Defaults to an empty list so getRiskIdList is not null after the no-arg constructor; the
    * public constructor keeps this guarantee.
    */
   private List<Long> riskIdList = new ArrayList(0);
   private Map<Long, Long> riskDutyOrgMap = new HashMap(10);
   private Long agentIndexId;
   private String numericalUnit;

   public RiskCalculateDTO() {
   }

   private RiskCalculateDTO(
      Long fasIndexPk,
      Map<Long, Object[]> params,
      String orgNumber,
      String periodNumber,
      String fasNumber,
      DynamicObject riskItem,
      Map<String, Long> otherDimensionMap,
      Object[] orgIds,
      List<RiskTriggerCondition> riskTriggerConditions
   ) {
      this.fasIndexPk = fasIndexPk;
      // Copies the caller's map, so params must not be null here, and later put calls in
      // rebuildParamMap leave the caller's map untouched.
      this.params = new HashMap<>(params.size());
      this.params.putAll(params);
      this.orgNumber = orgNumber;
      this.periodNumber = periodNumber;
      this.fasNumber = fasNumber;
      this.riskItem = riskItem;
      this.otherDimensionMap = otherDimensionMap;
      this.orgIds = orgIds;
      this.riskTriggerConditions = riskTriggerConditions;
   }

   public RiskCalculateDTO(
      Long fasIndexPk,
      Map<Long, Object[]> params,
      String orgNumber,
      String periodNumber,
      String fasNumber,
      DynamicObject riskItem,
      Map<String, Long> otherDimensionMap,
      Object[] orgIds,
      List<Long> riskIdList,
      Object periodId,
      TimeTypeEnum timeTypeEnum,
      String periodName,
      Map<Long, Long> riskDutyOrgMap,
      List<RiskTriggerCondition> riskTriggerConditions
   ) {
      this(fasIndexPk, params, orgNumber, periodNumber, fasNumber, riskItem, otherDimensionMap, orgIds, riskTriggerConditions);
      this.riskIdList = riskIdList == null ? new ArrayList(0) : riskIdList;
      this.periodId = periodId;
      this.timeTypeEnum = timeTypeEnum;
      this.periodName = periodName;
      // Assigned as given, so a null argument replaces the default empty map with null.
      this.riskDutyOrgMap = riskDutyOrgMap;
   }

   public Long getFasIndexPk() {
      return this.fasIndexPk;
   }

   public Map<Long, Object[]> getParams() {
      return this.params;
   }

   public Map<Long, Object[]> getNotInParams() {
      return this.notInParams;
   }

   public String getOrgNumber() {
      return this.orgNumber;
   }

   public String getPeriodNumber() {
      return this.periodNumber;
   }

   public String getFasNumber() {
      return this.fasNumber;
   }

   public DynamicObject getRiskItem() {
      return this.riskItem;
   }

   public Map<String, Long> getOtherDimensionMap() {
      return this.otherDimensionMap;
   }

   public Object[] getOrgIds() {
      return this.orgIds;
   }

   public TimeTypeEnum getTimeTypeEnum() {
      return this.timeTypeEnum;
   }

   public List<Long> getRiskIdList() {
      return this.riskIdList;
   }

   public String getPeriodName() {
      return this.periodName;
   }

   public Object getPeriodId() {
      return this.periodId;
   }

   public Map<Long, Long> getRiskDutyOrgMap() {
      return this.riskDutyOrgMap;
   }

   public void setRiskItem(DynamicObject riskItem) {
      this.riskItem = riskItem;
   }

   public List<RiskTriggerCondition> getRiskTriggerConditions() {
      return this.riskTriggerConditions;
   }

   public Long getAgentIndexId() {
      return this.agentIndexId;
   }

   public void setAgentIndexId(Long agentIndexId) {
      this.agentIndexId = agentIndexId;
   }

   public String getNumericalUnit() {
      return this.numericalUnit;
   }

   public void setNumericalUnit(String numericalUnit) {
      this.numericalUnit = numericalUnit;
   }

   /**
    * Callers that need a single condition get the first one; later entries are not consulted here.
    */
   public RiskTriggerCondition getRiskTriggerCondition() {
      return this.riskTriggerConditions != null && !this.riskTriggerConditions.isEmpty() ? this.riskTriggerConditions.get(0) : null;
   }

   /**
    * Expects filterValue as a JSON array of objects with dim (a dimension id), vid (the values)
    * and cp (a comparison code); a blank string only makes sure both maps exist.
    */
   public void rebuildParamMap(String filterValue) {
      if (this.params == null) {
         this.params = new HashMap(10);
      }

      if (this.notInParams == null) {
         this.notInParams = new HashMap(10);
      }

      if (!StringUtils.isBlank(filterValue)) {
         List<Map<String, Object>> list = FAFUtils.cast(SerializationUtils.fromJsonStringToList(filterValue, Map.class));
         Set<Object> dimIds = list.stream().map(x -> x.get("dim")).collect(Collectors.toSet());
         // Loads every referenced iba_dimension record in one cache call; each dim must resolve
         // here because its dimensiontype is read below.
         Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "iba_dimension");

         for (Map<String, Object> filterMap : list) {
            Long dimensionId = (Long)filterMap.get("dim");
            String vid = (String)filterMap.get("vid");
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(vid)) {
               String splitChars = ",";
               // Values are split on commas, except for dimensions of type "3", where each line
               // holds one value; for example, "A,1\nB" splits into "A,1" and "B".
               if ("3".equals(dimensionMap.get(dimensionId).getString("dimensiontype"))) {
                  splitChars = "\n";
               }

               String cp = (String)filterMap.get("cp");
               // For cp "0", a dimension gets the raw strings whether or not it already had values.
               // For example, vid "11,12" gives ["11","12"] in both cases; the new values always
               // replace the old ones and never merge with them.
               if ("0".equals(cp)) {
                  this.params.put(dimensionId, vid.split(splitChars));
               } else if ("2".equals(cp)) {
                  List<String> values = Arrays.asList(vid.split(splitChars));
                  this.notInParams.put(dimensionId, values.toArray());
                  this.params.putIfAbsent(dimensionId, new Object[0]);
               }
            }
         }
      }
   }
}
