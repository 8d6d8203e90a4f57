/*
 * Stand-in for the platform's multi-language text interface (kd.bos.dataentity.entity.ILocaleString).
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
