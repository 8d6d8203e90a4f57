/*
 * Accumulates the results of a risk check run. It keeps sets of risk event, risk item and risk ids
 * grouped by a key built from an organization id and a time type, separate maps for failed items
 * and risks, a failed-item counter and execution log ids. Sets keep each id once per key, so
 * repeated adds do not inflate the counts. removeErrorRisk can later take failed risks out of the
 * success sets.
 */
package kd.macc.iba.rsa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RiskCheckStatisticsDTO implements Serializable {
   private static final long serialVersionUID = -3097710424066231781L;
   private int failRiskItemCount;
   /**
    * Keys are orgId + "-" + timeType; for example, org 100 with time type "M" gives "100-M", and
    * every map uses the same format.
    */
   private Map<String, Set<Long>> riskEventCountMap;
   private Map<String, Set<Long>> riskItemCountMap;
   private Map<String, Set<Long>> errorRiskItemMap;
   private Map<String, Set<Long>> riskCountMap;
   private Map<String, Set<Long>> errorRiskMap;
   private List<Object> exeLogIds;
   /**
    * Changed only through the setters; the add methods never update it.
    */
   private int riskCount;
   private int errorRiskCount;

   /**
    * Leaves every map and the log list null, so the add methods and addExeLogIds need the mapSize
    * constructor.
    */
   public RiskCheckStatisticsDTO() {
   }

   public RiskCheckStatisticsDTO(int mapSize) {
      this.failRiskItemCount = 0;
      this.riskEventCountMap = new HashMap<>(mapSize);
      this.riskItemCountMap = new HashMap<>(mapSize);
      this.riskCountMap = new HashMap<>(mapSize);
      this.exeLogIds = new ArrayList(mapSize);
      this.errorRiskItemMap = new HashMap<>(mapSize);
      this.errorRiskMap = new HashMap<>(mapSize);
   }

   /**
    * Counts calls, not distinct items.
    */
   public void addFailRiskItem() {
      ++this.failRiskItemCount;
   }

   public void addRiskEventCount(Long orgId, String timeType, Long riskEventId) {
      // Null and zero event ids are ignored.
      if (riskEventId != null && !riskEventId.equals(0L)) {
         String key = orgId + "-" + timeType;
         if (this.riskEventCountMap.get(key) == null) {
            Set<Long> riskEventList = new HashSet(10);
            riskEventList.add(riskEventId);
            this.riskEventCountMap.putIfAbsent(key, riskEventList);
         } else {
            this.riskEventCountMap.get(key).add(riskEventId);
         }
      }
   }

   public void addRiskId(Object[] orgIds, String timeType, List<Long> riskIds, boolean success, Map<Long, Long> riskDutyOrgMap) {
      // Nothing is recorded without a duty-organization map.
      if (riskDutyOrgMap != null) {
         Set<Object> orgIdSet = new HashSet<>(Arrays.asList(orgIds));

         for (Long riskId : riskIds) {
            Long orgId = riskDutyOrgMap.get(riskId);
            // A risk counts only under its own duty organization, and only when that organization
            // is among orgIds. For example, risk 5 owned by org 100, with orgIds {100, 200}, lands
            // only in "100-M".
            if (orgIdSet.contains(orgId)) {
               String key = orgId + "-" + timeType;
               Map<String, Set<Long>> processMap;
               if (success) {
                  processMap = this.riskCountMap;
               } else {
                  processMap = this.errorRiskMap;
               }

               if (processMap.get(key) == null) {
                  Set<Long> riskSet = new HashSet(10);
                  riskSet.add(riskId);
                  processMap.putIfAbsent(key, riskSet);
               } else {
                  processMap.get(key).add(riskId);
               }
            }
         }
      }
   }

   public void addRiskItemId(Object[] orgIds, String timeType, Long riskItemId, boolean success) {
      // Unlike addRiskId, the item is recorded under every organization passed in.
      for (Object orgId : orgIds) {
         String key = orgId + "-" + timeType;
         Map<String, Set<Long>> processMap;
         if (success) {
            processMap = this.riskItemCountMap;
         } else {
            processMap = this.errorRiskItemMap;
         }

         if (processMap.get(key) == null) {
            Set<Long> riskItemList = new HashSet(10);
            riskItemList.add(riskItemId);
            processMap.putIfAbsent(key, riskItemList);
         } else {
            processMap.get(key).add(riskItemId);
         }
      }
   }

   public void removeErrorRisk(Set<Long> errorRiskId) {
      if (this.riskCountMap != null && !this.riskCountMap.isEmpty()) {
         for (Map.Entry<String, Set<Long>> riskEntry : this.riskCountMap.entrySet()) {
            // Keys stay in place even when their set becomes empty.
            riskEntry.getValue().removeAll(errorRiskId);
         }
      }
   }

   public void addExeLogIds(List<Object> exeLogIds) {
      this.exeLogIds.addAll(exeLogIds);
   }

   public int getFailRiskItemCount() {
      return this.failRiskItemCount;
   }

   public void setFailRiskItemCount(int failRiskItemCount) {
      this.failRiskItemCount = failRiskItemCount;
   }

   public Map<String, Set<Long>> getRiskEventCountMap() {
      return this.riskEventCountMap;
   }

   public Map<String, Set<Long>> getRiskItemCountMap() {
      return this.riskItemCountMap;
   }

   public List<Object> getExeLogIds() {
      return this.exeLogIds;
   }

   public int getRiskCount() {
      return this.riskCount;
   }

   public void setRiskCount(int riskCount) {
      this.riskCount = riskCount;
   }

   public int getErrorRiskCount() {
      return this.errorRiskCount;
   }

   public void setErrorRiskCount(int errorRiskCount) {
      this.errorRiskCount = errorRiskCount;
   }

   public Map<String, Set<Long>> getRiskCountMap() {
      return this.riskCountMap;
   }

   public Map<String, Set<Long>> getErrorRiskItemMap() {
      return this.errorRiskItemMap;
   }

   public Map<String, Set<Long>> getErrorRiskMap() {
      return this.errorRiskMap;
   }
}
