// Stand-in for the platform's query service (kd.bos.servicehelper): ORM queries over the stand-in database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Queries an entity: {@code fields} is a comma-separated list of property paths with optional
 * aliases, the filters all apply, {@code orderBy} lists paths with optional asc/desc.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
                                       String orderBy) {
        return new OrmQuery(entity).dataSet(fields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
                                                String orderBy, int top) {
        return toObjects(new OrmQuery(entity).dataSet(fields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
                                                String orderBy) {
        return query(algoKey, entity, fields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(null, entity, fields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(null, entity, fields, filters, null, 0);
    }

    /**
     * The first row, or null.
     */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(null, entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The distinct ids of the rows, in order; at most {@code top} of them when top is above 0.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Row row : new OrmQuery(entity).dataSet("id", filters, orderBy, 0)) {
            ids.add(row.get(0));
            if (top > 0 && ids.size() == top) {
                break;
            }
        }
        return new ArrayList<>(ids);
    }

    private static DynamicObjectCollection toObjects(DataSet dataSet) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        RowMeta meta = dataSet.getRowMeta();
        for (Row row : dataSet) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                values.put(meta.getFieldName(i), row.get(i));
            }
            objects.add(new DynamicObject(null, values));
        }
        return objects;
    }
    /**
     * Queries an entity type made at run time: a copy of an entity's type with reference
     * properties added to it (see {@code OrmQuery(MainEntityType)}).
     */
    public static DataSet queryDataSet(String algoKey, kd.bos.entity.MainEntityType entityType, String fields,
                                       QFilter[] filters, String orderBy, int top) {
        return new OrmQuery(entityType).dataSet(fields, filters, orderBy, top);
    }
}
