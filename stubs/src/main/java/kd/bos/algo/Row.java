// Stand-in for the platform's DataSet row (kd.bos.algo).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Read access to one row by field name or 0-based index. Getters convert between number types.
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    Date getDate(int index);

    Date getDate(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    Long getLong(int index);

    Long getLong(String field);

    String getString(int index);

    String getString(String field);
}
