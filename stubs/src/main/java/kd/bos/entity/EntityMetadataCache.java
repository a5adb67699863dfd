// Stand-in for the platform's entity metadata (kd.bos.entity): read from the stand-in database's tables.
package kd.bos.entity;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;

public class EntityMetadataCache {

    /**
     * The entity's type: one property per column, a text column as {@link VarcharProp}, any other
     * as {@link LongProp}.
     */
    public static MainEntityType getDataEntityType(String entity) {
        Map<String, DB.Column> columns = DB.columns(entity);
        if (columns == null) {
            throw new IllegalArgumentException("No entity " + entity);
        }
        MainEntityType type = new MainEntityType(entity);
        columns.forEach((name, column) -> type.getProperties().add(column.type.contains("CHAR")
                ? new VarcharProp(name) : new LongProp(name)));
        return type;
    }
}
