/*
 * Holds a snapshot of scan statistics: monthly counts of scanned organizations, risks, risk items
 * and risk events, a yearly risk event count and a total. It computes nothing itself. Values
 * arrive through the all-fields constructor or the setters, and toString renders all six in one
 * line.
 */
package kd.macc.iba.rsa.model;

public class RiskCheckFatvsStatisticsDTO {
   /**
    * Counts are boxed Integers, so any field left unset stays null rather than zero.
    */
   private Integer monthScanOrgCount;
   private Integer monthScanRiskCount;
   private Integer monthScanRiskItemCount;
   private Integer monthScanRiskEventCount;
   private Integer yearScanRiskEventCount;
   private Integer totalCount;

   public RiskCheckFatvsStatisticsDTO() {
   }

   /**
    * Arguments are taken in field order: the four monthly counts first, then the yearly event
    * count and the total.
    */
   public RiskCheckFatvsStatisticsDTO(
      Integer monthScanOrgCount,
      Integer monthScanRiskCount,
      Integer monthScanRiskItemCount,
      Integer monthScanRiskEventCount,
      Integer yearScanRiskEventCount,
      Integer totalCount
   ) {
      this.monthScanOrgCount = monthScanOrgCount;
      this.monthScanRiskCount = monthScanRiskCount;
      this.monthScanRiskItemCount = monthScanRiskItemCount;
      this.monthScanRiskEventCount = monthScanRiskEventCount;
      this.yearScanRiskEventCount = yearScanRiskEventCount;
      this.totalCount = totalCount;
   }

   @Override
   public String toString() {
      // Unset fields print as null; for example, an instance built with the no-arg constructor
      // prints totalCount=null and every other field as null too.
      return "RiskCheckFatvsStatisticsDTO{monthScanOrgCount="
         + this.monthScanOrgCount
         + ", monthScanRiskCount="
         + this.monthScanRiskCount
         + ", monthScanRiskItemCount="
         + this.monthScanRiskItemCount
         + ", monthScanRiskEventCount="
         + this.monthScanRiskEventCount
         + ", yearScanRiskEventCount="
         + this.yearScanRiskEventCount
         + ", totalCount="
         + this.totalCount
         + '}';
   }

   public Integer getMonthScanOrgCount() {
      return this.monthScanOrgCount;
   }

   public void setMonthScanOrgCount(Integer monthScanOrgCount) {
      this.monthScanOrgCount = monthScanOrgCount;
   }

   public Integer getMonthScanRiskCount() {
      return this.monthScanRiskCount;
   }

   public void setMonthScanRiskCount(Integer monthScanRiskCount) {
      this.monthScanRiskCount = monthScanRiskCount;
   }

   public Integer getMonthScanRiskItemCount() {
      return this.monthScanRiskItemCount;
   }

   public void setMonthScanRiskItemCount(Integer monthScanRiskItemCount) {
      this.monthScanRiskItemCount = monthScanRiskItemCount;
   }

   public Integer getMonthScanRiskEventCount() {
      return this.monthScanRiskEventCount;
   }

   public void setMonthScanRiskEventCount(Integer monthScanRiskEventCount) {
      this.monthScanRiskEventCount = monthScanRiskEventCount;
   }

   public Integer getYearScanRiskEventCount() {
      return this.yearScanRiskEventCount;
   }

   public void setYearScanRiskEventCount(Integer yearScanRiskEventCount) {
      this.yearScanRiskEventCount = yearScanRiskEventCount;
   }

   public Integer getTotalCount() {
      return this.totalCount;
   }

   public void setTotalCount(Integer totalCount) {
      this.totalCount = totalCount;
   }
}
