/*
 * Service names as lowercase codes: bcm for consolidation and epm for budget.
 */
package kd.macc.iba.faf.enums;

/**
 * OLAP 数据所在的服务：合并报表或预算
 */
public enum OlapFromServiceEnum {

    BCM("bcm"),
    EPM("epm"),
    ;

    private final String code;

    OlapFromServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
