/*
 * Stand-in for the host platform's BusinessDataServiceHelper, on QueryServiceHelper's store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /** Whole copies of the matching rows, so that a change counts only once it is saved. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.find(entity, filters).stream().map(row -> row.copy(null)).toArray(DynamicObject[]::new);
    }
}
