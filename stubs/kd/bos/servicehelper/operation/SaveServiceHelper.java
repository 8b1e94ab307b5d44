/*
 * Stand-in for the host platform's SaveServiceHelper, on QueryServiceHelper's store.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaveServiceHelper {
    /** Stores a copy of each row, in place of the saved row with the same id if there is one. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            List<DynamicObject> rows = QueryServiceHelper.STORE.computeIfAbsent(object.getDataEntityType(), entity -> new ArrayList<>());
            DynamicObject copy = object.copy(null);
            int index = 0;
            while (index < rows.size() && !Objects.equals(rows.get(index).getString("id"), copy.getString("id"))) {
                index++;
            }
            if (index < rows.size()) {
                rows.set(index, copy);
            } else {
                rows.add(copy);
            }
        }
    }
}
