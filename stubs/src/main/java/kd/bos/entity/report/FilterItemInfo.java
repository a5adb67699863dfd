// Stand-in for the platform's report filter item (kd.bos.entity.report): a property name and its value.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * One condition of a report filter: the filter field {@code propName} and the value entered
 * (a Long, Boolean, String, Date, DynamicObject, DynamicObjectCollection, set or list, as the
 * field is).
 */
public class FilterItemInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String propName;
    private Object value;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    /**
     * The value, typed as the caller expects it (an unchecked cast).
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * A new item with the same name and the same value object (the value is not copied).
     */
    @Override
    public FilterItemInfo clone() {
        return new FilterItemInfo(propName, value);
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
