/*
 * Stand-in for the host platform's DynamicObject: one row of an entity, its fields kept as they
 * were set and converted on read.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entity;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    /** The entity name stands in for the host's entity type. */
    public String getDataEntityType() {
        return entity;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** A field saved as a plain id reads as an object whose id is that value. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject reference = new DynamicObject(null);
        reference.set("id", value);
        return reference;
    }

    /** A copy holding the comma-separated fields named, or every field when fields is null. */
    public DynamicObject copy(String fields) {
        DynamicObject copy = new DynamicObject(entity);
        if (fields == null) {
            copy.values.putAll(values);
        } else {
            for (String field : fields.split(",")) {
                copy.set(field.trim(), get(field.trim()));
            }
        }
        return copy;
    }
}
