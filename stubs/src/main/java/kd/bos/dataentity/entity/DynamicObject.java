// Stand-in for the platform's data object (kd.bos.dataentity.entity): a property bag over an entity row.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Values by property name (case ignored). An object loaded from an entity also resolves, on
 * first read, a reference property to the referenced object and an entry property to the
 * collection of its entry rows; dotted names walk through references.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param entity the entity the values come from, or null for a plain query row
     */
    public DynamicObject(String entity, Map<String, Object> values) {
        this.entity = entity;
        values.forEach((name, value) -> this.values.put(name.toLowerCase(), value));
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (!values.containsKey(key) && key.contains(".") && entity != null) {
            int dot = key.indexOf('.');
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        Object value = values.get(key);
        if (entity != null) {
            Map<String, DB.Column> columns = DB.columns(entity);
            DB.Column column = columns == null ? null : columns.get(key);
            if (column != null && column.ref != null && !(value instanceof DynamicObject)) {
                value = value == null || Long.valueOf(0L).equals(value) ? null
                        : BusinessDataServiceHelper.loadSingleFromCache(value, column.ref);
                values.put(key, value);
            } else if (column == null && !values.containsKey(key) && DB.columns(entity + "_" + key) != null) {
                value = new DynamicObjectCollection(BusinessDataServiceHelper
                        .loadFromCache(entity + "_" + key, new QFilter("pid", "=", getPkValue()).toArray()).values());
                values.put(key, value);
            }
        }
        return value;
    }

    /**
     * Sets a property's value.
     */
    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public String toString() {
        return (entity == null ? "" : entity) + values;
    }
}
