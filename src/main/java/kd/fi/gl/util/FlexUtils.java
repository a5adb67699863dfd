package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Helpers for the assist dimensions (flex fields) chosen in a report filter.
 */
public final class FlexUtils {

    private static final String ASSIST_FIELD_PREFIX = "assval";

    private FlexUtils() {
    }

    /**
     * The assist dimensions chosen in the filter, in filter order, each with its definition from
     * bd_asstacttype and its chosen values (empty = any value).
     *
     * @throws KDBizException when no dimension is chosen or a chosen one is not defined
     */
    public static Collection<AssistFilterEntry> buildAssistFilterInfo(ReportQueryParam param) {
        List<FilterItemInfo> items = param.getFilter().getFlexFilterItems();
        // Null or no items throws, so callers never receive an empty collection.
        if (items == null || items.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一个核算维度。", "FlexUtils_0", "fi-gl-report"));
        }
        List<AssistFilterEntry> entries = new ArrayList<>(items.size());
        for (FilterItemInfo item : items) {
            // One definition query per item, in filter order.
            DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "name,valuesource,valuetype,disprops",
                    new QFilter("flexfield", "=", item.getPropName()).toArray());
            if (type == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算维度%s不存在。", "FlexUtils_1",
                        "fi-gl-report"), item.getPropName()));
            }
            FlexProperty flexProperty = new FlexProperty();
            flexProperty.setName(new LocaleString(type.getString("name")));
            flexProperty.setValueSource(type.getString("valuesource"));
            flexProperty.setValueType(type.getString("valuetype"));
            flexProperty.setDisplayProp(type.getString("disprops"));
            // Null values are treated as an empty set, meaning any value.
            Set<Object> values = item.getValue();
            entries.add(new AssistFilterEntry(item.getPropName(), flexProperty,
                    values == null ? Collections.emptySet() : values));
        }
        return entries;
    }

    /**
     * The balance entity (gl_balance, gl_balance_log, gl_initbalance) with one reference property
     * per chosen dimension, {@code assgrp_<flex>}, from the row's assist group to the group's row
     * of that dimension (gl_assist_bd, or gl_assist_txt for text dimensions); the filters that join
     * it (LEFT, or INNER when innerJoin) and keep only the chosen values; and the selectors
     * {@code "assgrp_<flex>.assval assval"}, {@code "... assval1"}, ... in filter order.
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(
            ReportQueryParam param, String balanceEntity, boolean innerJoin) {
        return buildDynamicORMAssist(param, balanceEntity, "", innerJoin);
    }

    /**
     * As {@link #buildDynamicORMAssistOnBalance} for gl_voucher, the properties being on its
     * entries ({@code entries.assgrp_<flex>.assval assval}, ...); rows without a value are kept.
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucher(
            ReportQueryParam param) {
        return buildDynamicORMAssist(param, "gl_voucher", "entries.", false);
    }

    private static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssist(
            ReportQueryParam param, String entity, String prefix, boolean innerJoin) {
        MainEntityType type;
        try {
            // Properties are added to a clone, not to the cached entity type.
            type = (MainEntityType) EntityMetadataCache.getDataEntityType(entity).clone();
        } catch (CloneNotSupportedException e) {
            // A clone failure is rethrown as a business exception carrying its message.
            throw new KDBizException(e.getMessage());
        }
        List<QFilter> filters = new ArrayList<>();
        List<String> selectors = new ArrayList<>();
        int index = 0;
        for (AssistFilterEntry entry : buildAssistFilterInfo(param)) {
            // One property per dimension, named by its flex field, so several dimensions can join
            // the same group table side by side.
            String propName = "assgrp_" + entry.getProperty();
            BasedataProp prop = new BasedataProp();
            prop.setName(propName);
            // Every added property reads the row's assgrp column.
            prop.setAlias("assgrp");
            String assistEntity = AssistValueType.isManualTxt(entry.getFlexProperty().getValueType())
                    ? "gl_assist_txt" : "gl_assist_bd";
            prop.setComplexType(EntityMetadataCache.getDataEntityType(assistEntity));
            type.addProperty(prop);

            String path = prefix + propName;
            // The join matches the group id and is restricted to this dimension's asstype. LEFT
            // keeps rows without the dimension with a null assval; INNER drops them.
            filters.add(QFilter.join(path, path + ".hg", new QFilter(path + ".asstype", "=", entry.getProperty()),
                    innerJoin ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.LEFT, false));
            // An empty value set adds no filter: any value of the dimension is wanted.
            if (!entry.getValues().isEmpty()) {
                filters.add(new QFilter(path + ".assval", "in", entry.getValues()));
            }
            // The first alias has no suffix, so three dimensions give assval, assval1 and assval2.
            selectors.add(path + ".assval " + ASSIST_FIELD_PREFIX + (index == 0 ? "" : index));
            index++;
        }
        return Triple.of(type, filters, selectors);
    }

    /**
     * One chosen assist dimension: its flex field, definition and chosen values.
     */
    public static class AssistFilterEntry {

        private final String property;
        private final FlexProperty flexProperty;
        private final Set<Object> values;

        public AssistFilterEntry(String property, FlexProperty flexProperty, Set<Object> values) {
            this.property = property;
            this.flexProperty = flexProperty;
            this.values = values;
        }

        /** The flex field (e.g. f0001). */
        public String getProperty() {
            return property;
        }

        public FlexProperty getFlexProperty() {
            return flexProperty;
        }

        /** The chosen values; empty when any value is wanted. */
        public Set<Object> getValues() {
            return values;
        }
    }
}
