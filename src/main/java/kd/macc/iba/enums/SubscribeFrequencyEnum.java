/*
 * How often an index subscription runs: its stored value, its name and the period it counts in.
 */
package kd.macc.iba.enums;

import java.time.temporal.ChronoUnit;

import kd.bos.dataentity.resource.ResManager;

public enum SubscribeFrequencyEnum {

    DAY("day", "每天", "SubscribeFrequencyEnum_0", ChronoUnit.DAYS),
    WEEK("week", "每周", "SubscribeFrequencyEnum_1", ChronoUnit.WEEKS),
    MONTH("month", "每月", "SubscribeFrequencyEnum_2", ChronoUnit.MONTHS);

    private final String value;
    private final String name;
    private final String resourceId;
    private final ChronoUnit unit;

    SubscribeFrequencyEnum(String value, String name, String resourceId, ChronoUnit unit) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
        this.unit = unit;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "macc-iba-common");
    }

    public ChronoUnit getUnit() {
        return unit;
    }

    /** The frequency stored as this value, or null for an empty or unknown value. */
    public static SubscribeFrequencyEnum getByValue(String value) {
        for (SubscribeFrequencyEnum frequency : values()) {
            if (frequency.value.equals(value)) {
                return frequency;
            }
        }
        return null;
    }
}
