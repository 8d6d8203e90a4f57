/*
 * Stand-in for the platform's languages (kd.bos.lang.Lang); toString gives the language's code.
 */
package kd.bos.lang;

public enum Lang {

    zh_CN
}
