/*
 * Stand-in for the host platform's QueryServiceHelper. It holds the in-memory store of saved rows
 * that BusinessDataServiceHelper and SaveServiceHelper share, and answers queries from it.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** Saved rows by entity name; tests empty it between cases. */
    public static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : STORE.getOrDefault(entity, Collections.emptyList())) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                found.add(row);
            }
        }
        return found;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    /** orderBy is one field, then asc or desc, as " parentid asc "; values compare as text. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = find(entity, filters);
        if (orderBy != null) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> String.valueOf(row.get(order[0])));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : found) {
            rows.add(row.copy(fields));
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !find(entity, filters).isEmpty();
    }
}
