/*
 * Stand-in for the host platform's QFilter: an equality condition on one field, met when the
 * row's value has the same text as the filter's.
 */
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        return String.valueOf(value).equals(row.getString(property));
    }
}
