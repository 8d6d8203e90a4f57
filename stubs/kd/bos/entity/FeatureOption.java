/*
 * Stand-in for the platform's property feature flags (kd.bos.entity.FeatureOption): each option is
 * one bit of a property's features.
 */
package kd.bos.entity;

public enum FeatureOption {

    Copyable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
