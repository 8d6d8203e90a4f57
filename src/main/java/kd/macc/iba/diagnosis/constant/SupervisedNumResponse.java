/*
 * A supervisory (benchmark) value of an industry index for a year: the index number and its worse value.
 */
package kd.macc.iba.diagnosis.constant;

import java.math.BigDecimal;

public class SupervisedNumResponse {

    private String indexNumber;

    private BigDecimal worseValue;

    private Integer year;

    public String getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(String indexNumber) {
        this.indexNumber = indexNumber;
    }

    public BigDecimal getWorseValue() {
        return worseValue;
    }

    public void setWorseValue(BigDecimal worseValue) {
        this.worseValue = worseValue;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }
}
