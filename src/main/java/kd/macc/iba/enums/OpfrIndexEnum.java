/*
 * The one-profit-five-rates indexes. An agent index tagged as one of them is matched to its enum
 * by its name.
 */
package kd.macc.iba.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public enum OpfrIndexEnum {

    PROFIT("利润总额", "OpfrIndexEnum_0"),
    ROE("净资产收益率", "OpfrIndexEnum_1"),
    OPERATING_CASH_RATIO("营业现金比率", "OpfrIndexEnum_2"),
    ASSET_LIABILITY_RATIO("资产负债率", "OpfrIndexEnum_3"),
    RD_INTENSITY("研发经费投入强度", "OpfrIndexEnum_4"),
    LABOR_PRODUCTIVITY("全员劳动生产率", "OpfrIndexEnum_5");

    /** The order the cards are shown in. */
    public static final List<OpfrIndexEnum> INDEX_ENUMS = Collections.unmodifiableList(Arrays.asList(
            PROFIT, ROE, OPERATING_CASH_RATIO, ASSET_LIABILITY_RATIO, RD_INTENSITY, LABOR_PRODUCTIVITY));

    private final String name;
    private final String resourceId;

    OpfrIndexEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "macc-iba-business");
    }

    /** The index of this name, or null. */
    public static OpfrIndexEnum getByName(String name) {
        for (OpfrIndexEnum value : values()) {
            if (value.name.equals(name) || value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
