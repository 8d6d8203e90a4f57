/*
 * Holds the values found for one risk event and turns them into a new iba_riskevent record.
 * Callers fill it through the constructor and setters and must set the risk item record with
 * setRiskItem before calling toDynamicObject. They may also attach a trigger condition, a read
 * status, an effective flag and read-user ids. toDynamicObject then copies everything into header
 * fields, one display entry row and one notice row per user.
 */
package kd.macc.iba.rsa.model;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.entity.DimensionValue;

public class RiskEventModel {
   private String billno;
   private String name;
   private long orgId;
   private long periodId;
   private Date checkTime;
   private long riskItemId;
   private long riskLevelId;
   private String influence;
   private long fasindexId;
   private BigDecimal value;
   private String rang;
   /**
    * Serialized to JSON into otherdimensionvalue_tag only when present and non-empty.
    */
   private List<DimensionValue> otherDimension;
   private DynamicObject riskItem;
   private String timeType;
   /**
    * Written to the header numericalunit and to one unit column of the entry row.
    */
   private String numericalUnit;
   private long riskId;
   /**
    * Used only for the entry row's displayperiod.
    */
   private String periodName;
   private Long agentIndex;
   /**
    * Starts as "0" and is written to readstatus unchanged unless setReadStatus is called.
    */
   private String readStatus = "0";
   private String effective;
   /**
    * Holds the ids of notice users whose row gets viewstatus "1"; it defaults to an empty set, so
    * every row starts at "0".
    */
   private Set<Long> readUserIds = new HashSet(10);
   private String condition;
   private String conditionJson;

   public RiskEventModel() {
   }

   public RiskEventModel(
      String billno,
      String name,
      long orgId,
      long periodId,
      Date checkTime,
      long riskItemId,
      long riskLevel,
      String influence,
      long fasindexId,
      BigDecimal value,
      String rang,
      List<DimensionValue> otherDimension,
      String timeType,
      String numericalUnit,
      long riskId,
      String periodName
   ) {
      this.billno = billno;
      this.name = name;
      this.orgId = orgId;
      this.periodId = periodId;
      this.checkTime = checkTime;
      this.riskItemId = riskItemId;
      // The riskLevel argument is stored as riskLevelId.
      this.riskLevelId = riskLevel;
      this.influence = influence;
      this.fasindexId = fasindexId;
      this.value = value;
      this.rang = rang;
      this.otherDimension = otherDimension;
      this.timeType = timeType;
      this.numericalUnit = numericalUnit;
      this.riskId = riskId;
      this.periodName = periodName;
   }

   public void setCondition(RiskTriggerCondition riskTriggerCondition) {
      // A null condition leaves both condition fields as they were.
      if (riskTriggerCondition != null) {
         this.condition = riskTriggerCondition.getCondition();
         this.conditionJson = riskTriggerCondition.getConditionJson();
      }
   }

   public void setBillno(String billno) {
      this.billno = billno;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public long getOrgId() {
      return this.orgId;
   }

   public void setOrgId(long orgId) {
      this.orgId = orgId;
   }

   public BigDecimal getValue() {
      return this.value;
   }

   public void setValue(BigDecimal value) {
      this.value = value;
   }

   public void setRiskItem(DynamicObject riskItem) {
      this.riskItem = riskItem;
   }

   public String getTimeType() {
      return this.timeType;
   }

   public long getPeriodId() {
      return this.periodId;
   }

   public String getBillno() {
      return this.billno;
   }

   public void setPeriodId(long periodId) {
      this.periodId = periodId;
   }

   public long getRiskLevelId() {
      return this.riskLevelId;
   }

   public void setRiskLevelId(long riskLevelId) {
      this.riskLevelId = riskLevelId;
   }

   public long getFasindexId() {
      return this.fasindexId;
   }

   public void setFasindexId(long fasindexId) {
      this.fasindexId = fasindexId;
   }

   public String getRang() {
      return this.rang;
   }

   public void setRang(String rang) {
      this.rang = rang;
   }

   public List<DimensionValue> getOtherDimension() {
      return this.otherDimension;
   }

   public void setOtherDimension(List<DimensionValue> otherDimension) {
      this.otherDimension = otherDimension;
   }

   public long getRiskId() {
      return this.riskId;
   }

   public void setRiskId(long riskId) {
      this.riskId = riskId;
   }

   public String getReadStatus() {
      return this.readStatus;
   }

   public void setReadStatus(String readStatus) {
      this.readStatus = readStatus;
   }

   public void setEffective(String effective) {
      this.effective = effective;
   }

   public void setAgentIndex(Long agentIndex) {
      this.agentIndex = agentIndex;
   }

   public void setReadUserIds(Set<Long> readUserIds) {
      this.readUserIds = readUserIds;
   }

   public String getConditionJson() {
      return this.conditionJson;
   }

   public DynamicObject toDynamicObject() {
      // The unit goes into agentunit when an agent index is set and non-zero, and into unit
      // otherwise; for example, agentIndex 0L and null both pick unit.
      boolean agentCheck = this.agentIndex != null && this.agentIndex != 0L;
      DynamicObject eventObj = BusinessDataServiceHelper.newDynamicObject("iba_riskevent");
      eventObj.set("billno", this.billno);
      eventObj.set("name", this.name);
      // Organization and period, like the risk level and fasindex below, are written both to the
      // reference field and to its _id field.
      eventObj.set("org", this.orgId);
      eventObj.set("period", this.periodId);
      eventObj.set("org_id", this.orgId);
      eventObj.set("period_id", this.periodId);
      eventObj.set("checktime", this.checkTime);
      eventObj.set("riskitem_id", this.riskItemId);
      eventObj.set("risklevel", this.riskLevelId);
      eventObj.set("risklevel_id", this.riskLevelId);
      DynamicObjectCollection userCollections = eventObj.getDynamicObjectCollection("user");
      // riskItem must be set before this call: its alternoticeuser users feed both the user
      // collection and the user entry rows, and its group fills riskgroup.
      MulBasedataDynamicObjectCollection noticeUser = (MulBasedataDynamicObjectCollection)this.riskItem.get("alternoticeuser");

      // Each notice user becomes a new row of the event's user collection, which copies only the
      // referenced id.
      for (DynamicObject dyn : noticeUser) {
         DynamicObject user = new DynamicObject(userCollections.getDynamicObjectType());
         user.set("fbasedataid_id", dyn.get("fbasedataid_id"));
         userCollections.add(user);
      }

      eventObj.set("user", userCollections);
      eventObj.set("influence", this.influence);
      eventObj.set("fasindex", this.fasindexId);
      eventObj.set("fasindex_id", this.fasindexId);
      eventObj.set("value", this.value);
      eventObj.set("rang", this.rang);
      eventObj.set("riskItem", this.riskItem);
      eventObj.set("status", '0');
      eventObj.set("sendstatus", '0');
      eventObj.set("numericalunit", this.numericalUnit);
      eventObj.set("risk", this.riskId);
      eventObj.set("riskgroup", this.riskItem.get("group"));
      eventObj.set("upper", "1");
      eventObj.set("timetype", this.timeType);
      if (this.otherDimension != null && !this.otherDimension.isEmpty()) {
         String otherDimensionValue = JSON.toJSONString(this.otherDimension);
         eventObj.set("otherdimensionvalue_tag", otherDimensionValue);
      }
      // Exactly one display entry row is added, repeating the item, index, period name, value,
      // range, level and time type for display.
      DynamicObjectCollection entryentity = eventObj.getDynamicObjectCollection("entryentity");
      DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
      entry.set("riskriskitem", this.riskItem);
      entry.set("displayfasindex", this.fasindexId);
      entry.set("displayperiod", this.periodName);
      // value must be non-null; toPlainString avoids exponent notation, so 1E+3 becomes "1000".
      entry.set("displayvalue", this.value.toPlainString());
      if (agentCheck) {
         entry.set("agentunit", this.numericalUnit);
      } else {
         entry.set("unit", this.numericalUnit);
      }

      entry.set("displayrang", this.rang);
      entry.set("earlywarnlevel", this.riskLevelId);
      entry.set("timetypeentry", this.timeType);
      entry.set("agentindex", this.agentIndex);
      entryentity.add(entry);
      eventObj.set("readstatus", this.readStatus);
      // An unset effective flag is written as "2".
      eventObj.set("effective", this.effective == null ? "2" : this.effective);
      eventObj.set("condition", this.condition);
      eventObj.set("conditionjson_tag", this.conditionJson);
      DynamicObjectCollection userEntryEntity = eventObj.getDynamicObjectCollection("userentryentity");

      // Each notice user also gets an entry row whose viewstatus is "1" if the id is in
      // readUserIds and "0" otherwise. For example, users 7 and 9 with readUserIds {9} give rows
      // (7, "0") and (9, "1").
      for (DynamicObject dyn : noticeUser) {
         DynamicObject userEntryObj = new DynamicObject(userEntryEntity.getDynamicObjectType());
         long userId = dyn.getLong("fbasedataid_id");
         userEntryObj.set("informuser", userId);
         userEntryObj.set("viewstatus", this.readUserIds.contains(userId) ? "1" : "0");
         userEntryEntity.add(userEntryObj);
      }

      // The record is only built here, not saved.
      return eventObj;
   }
}
