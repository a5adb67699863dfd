// Stand-in for the platform's business-data service (kd.bos.servicehelper): whole entity objects by id or filter.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Loads entity objects with all their fields; references and entries are loaded when read.
 * The stand-in keeps no cache: every call reads the database.
 */
public class BusinessDataServiceHelper {

    /**
     * The object of that id, or null when there is none.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        Map<Object, DynamicObject> objects = loadFromCache(entity, new QFilter("id", "=", pk).toArray());
        return objects.isEmpty() ? null : objects.values().iterator().next();
    }

    /**
     * fields is ignored, so the whole object is loaded; the platform loads only the listed
     * properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingleFromCache(pk, entity);
    }

    /**
     * The first object passing the filters, or null.
     */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = loadFromCache(entity, filters);
        return objects.isEmpty() ? null : objects.values().iterator().next();
    }

    /**
     * The objects passing the filters, by id, in id order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        DataSet rows = new OrmQuery(entity).dataSet("*", filters, "id", 0);
        RowMeta meta = rows.getRowMeta();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                values.put(meta.getFieldName(i), row.get(i));
            }
            objects.put(row.get("id"), new DynamicObject(entity, values));
        }
        return objects;
    }
}
