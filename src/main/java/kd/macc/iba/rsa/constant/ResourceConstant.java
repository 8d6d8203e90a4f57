/*
 * Holds the resource bundle name used for multi-language labels.
 */
package kd.macc.iba.rsa.constant;

public class ResourceConstant {
    //多语言资源包
    public static final String BUSINESS = "macc-iba-business";

}
