/*
 * Stand-in for the platform enum kd.bos.lang.Lang.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN
}
