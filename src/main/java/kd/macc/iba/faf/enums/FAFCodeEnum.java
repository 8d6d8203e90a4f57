/*
 * Common face of the enums stored by a code: each constant gives its code, and eq tells whether
 * another constant is this one.
 */
package kd.macc.iba.faf.enums;

public interface FAFCodeEnum {

    String getCode();

    default boolean eq(FAFCodeEnum other) {
        return this == other;
    }
}
