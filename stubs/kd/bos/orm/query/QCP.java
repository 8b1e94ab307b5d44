/*
 * Stand-in for the host platform's comparison operators: only equality is used.
 */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
