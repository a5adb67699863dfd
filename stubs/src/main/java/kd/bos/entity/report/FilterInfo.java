// Stand-in for the platform's report filter (kd.bos.entity.report): a plain serialisable bean.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The filter a report is queried with:
 * <ul>
 * <li>filter items: the fields of the filter panel, one {@link FilterItemInfo} per field, read by
 * name with the typed getters ({@link #getLong}, {@link #getBoolean}, ...);</li>
 * <li>flex filter items: one per assist dimension chosen, named after the flex field;</li>
 * <li>table-head items and the fast filter: filters typed on the list's header;</li>
 * <li>QFilters, the common filter per entity ({@link #getCommFilter()}), lists of filters per entity
 * ({@link #getCommFilters()}) and other entry filters (e.g. "customsortentry") from the form.</li>
 * </ul>
 * A typed getter of a missing item gives the type's empty value (0, false, null).
 */
public class FilterInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private List<Object> fastFilter = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private Map<String, QFilter> commFilter = new LinkedHashMap<>();
    private Map<String, List<QFilter>> commFilters = new LinkedHashMap<>();
    private Map<String, Object> otherEntryFilter = new LinkedHashMap<>();

    /**
     * Sets the filter item {@code propName} to {@code value}: an item of that name is replaced in
     * place, otherwise a new one is appended.
     */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = new FilterItemInfo(propName, value);
        for (int i = 0; i < filterItems.size(); i++) {
            if (propName.equals(filterItems.get(i).getPropName())) {
                filterItems.set(i, item);
                return;
            }
        }
        filterItems.add(item);
    }

    /**
     * The filter item named {@code propName} (case-sensitive), or null.
     */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (propName.equals(item.getPropName())) {
                return item;
            }
        }
        return null;
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }

    /**
     * The raw value of the item {@code propName}; null when the item is missing or empty.
     */
    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    /**
     * The item as a long: a number's value, a DynamicObject's primary key, a numeric string
     * parsed; 0 when missing, null or an empty string.
     *
     * @throws NumberFormatException for a non-numeric string
     * @throws IllegalStateException for a value of any other type
     */
    public long getLong(String propName) {
        Object value = getValue(propName);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? 0L : Long.parseLong(text);
        }
        throw notA("number", propName, value);
    }

    /**
     * The item as an int, by the rules of {@link #getLong(String)}.
     */
    public int getInt(String propName) {
        Object value = getValue(propName);
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        }
        return (int) getLong(propName);
    }

    /**
     * True for Boolean.TRUE and the strings "true" (any case) and "1"; false otherwise, also when
     * the item is missing.
     */
    public boolean getBoolean(String propName) {
        Object value = getValue(propName);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }

    /**
     * {@code String.valueOf} the value; null when the item is missing or null.
     */
    public String getString(String propName) {
        Object value = getValue(propName);
        return value == null ? null : String.valueOf(value);
    }

    public Date getDate(String propName) {
        Object value = getValue(propName);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw notA("date", propName, value);
    }

    public DynamicObject getDynamicObject(String propName) {
        Object value = getValue(propName);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw notA("DynamicObject", propName, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object value = getValue(propName);
        if (value == null || value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        throw notA("DynamicObjectCollection", propName, value);
    }

    private static IllegalStateException notA(String type, String propName, Object value) {
        return new IllegalStateException("filter item '" + propName + "' holds a " + value.getClass().getName()
                + " (" + value + "), not a " + type);
    }

    /**
     * The filter items of the filter panel (the live list).
     */
    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /**
     * One item per chosen assist dimension, named after its flex field (the live list).
     */
    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) {
        this.flexFilterItems = flexFilterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public void setTableHeadFilterItems(List<FilterItemInfo> tableHeadFilterItems) {
        this.tableHeadFilterItems = tableHeadFilterItems;
    }

    public List<Object> getFastFilter() {
        return fastFilter;
    }

    public void setFastFilter(List<Object> fastFilter) {
        this.fastFilter = fastFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /**
     * The form's common filter per entity number, e.g. "gl_voucher" (the live map).
     */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    /**
     * The common filter of {@code entity}, or null.
     */
    public QFilter getCommFilter(String entity) {
        return commFilter.get(entity);
    }

    public void setCommFilter(Map<String, QFilter> commFilter) {
        this.commFilter = commFilter;
    }

    /**
     * The form's filters per entity number, several per entity (the live map).
     */
    public Map<String, List<QFilter>> getCommFilters() {
        return commFilters;
    }

    /**
     * Other entry filters of the form by name, e.g. "customsortentry" (the live map).
     */
    public Map<String, Object> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public void setOtherEntryFilter(Map<String, Object> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }

    /**
     * A copy whose lists and maps are new containers and whose filter items are
     * {@link FilterItemInfo#clone() copies}, so adding, removing or re-setting items of the copy
     * leaves this filter as it is. The values themselves (DynamicObjects, sets, QFilters) are
     * shared.
     */
    @Override
    public FilterInfo clone() {
        FilterInfo copy = new FilterInfo();
        copy.filterItems = copyItems(filterItems);
        copy.flexFilterItems = copyItems(flexFilterItems);
        copy.tableHeadFilterItems = copyItems(tableHeadFilterItems);
        copy.fastFilter = fastFilter == null ? null : new ArrayList<>(fastFilter);
        copy.qFilters = qFilters == null ? null : new ArrayList<>(qFilters);
        copy.commFilter = commFilter == null ? null : new LinkedHashMap<>(commFilter);
        if (commFilters == null) {
            copy.commFilters = null;
        } else {
            copy.commFilters = new LinkedHashMap<>();
            for (Map.Entry<String, List<QFilter>> entry : commFilters.entrySet()) {
                copy.commFilters.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<>(entry.getValue()));
            }
        }
        copy.otherEntryFilter = otherEntryFilter == null ? null : new LinkedHashMap<>(otherEntryFilter);
        return copy;
    }

    private static List<FilterItemInfo> copyItems(List<FilterItemInfo> items) {
        if (items == null) {
            return null;
        }
        List<FilterItemInfo> copy = new ArrayList<>(items.size());
        for (FilterItemInfo item : items) {
            copy.add(item == null ? null : item.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        return "FilterInfo" + filterItems + (flexFilterItems == null || flexFilterItems.isEmpty() ? "" : " flex" + flexFilterItems);
    }
}
