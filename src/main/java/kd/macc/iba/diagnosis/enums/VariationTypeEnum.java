/*
 * The change types of a metric request (changeType): this month, this quarter or year to date.
 * Each names the FAF analysis scene (iba_index_analysisscene number) its derived values use.
 */
package kd.macc.iba.diagnosis.enums;

import kd.bos.dataentity.resource.ResManager;

public enum VariationTypeEnum {

    THIS_MONTH("1", "本月", "VariationTypeEnum_0", "M", "本月"),
    THIS_QUARTER("2", "本季", "VariationTypeEnum_1", "Q", "本季累计"),
    THIS_YEAR("3", "本年", "VariationTypeEnum_2", "Y", "本年累计");

    private final String value;
    private final String name;
    private final String resourceId;
    private final String fafSceneCode;
    private final String fafSceneName;

    VariationTypeEnum(String value, String name, String resourceId, String fafSceneCode, String fafSceneName) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
        this.fafSceneCode = fafSceneCode;
        this.fafSceneName = fafSceneName;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "macc-iba-business");
    }

    public String getFafSceneCode() {
        return fafSceneCode;
    }

    public String getFafSceneName() {
        return fafSceneName;
    }

    /** The change type stored as this value, or null. */
    public static VariationTypeEnum getVariationTypeValue(String value) {
        for (VariationTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
