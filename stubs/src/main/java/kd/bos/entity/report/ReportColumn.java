// Stand-in for the platform's report column (kd.bos.entity.report): a plain bean.
package kd.bos.entity.report;

/**
 * A report list column showing the result field {@code fieldKey}. {@code fieldType} is the
 * display type the plug-ins use ("text", "amount", "qty", "price", "integer", "date",
 * "basedata"); a base-data column shows the {@code displayProp} of the {@code entityId} row whose
 * id the field holds.
 */
public class ReportColumn extends AbstractReportColumn {

    /** Field type of the columns {@link #createBaseDataPropColumn} makes. */
    private static final String TYPE_BASEDATA_PROP = "basedataprop";

    private String fieldKey;
    private String fieldType;
    private String entityId;
    private String displayProp;
    private String refFieldKey;
    private String currencyField;
    private String measureUnitField;
    private boolean hide;
    private boolean freeze;
    private boolean hyperlink;

    /**
     * A column {@code fieldKey} showing the property {@code displayProp} of the base data held by
     * another column of the same row, {@code refFieldKey} (e.g. the name of the item whose id is
     * in "assval").
     */
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refFieldKey, String displayProp) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType(TYPE_BASEDATA_PROP);
        column.refFieldKey = refFieldKey;
        column.setDisplayProp(displayProp);
        return column;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /**
     * For a column made by {@link #createBaseDataPropColumn}: the column holding the base data;
     * otherwise null.
     */
    public String getRefFieldKey() {
        return refFieldKey;
    }

    /**
     * The result field holding the currency that sets this amount column's precision.
     */
    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    /**
     * The result field holding the measure unit that sets this quantity column's precision.
     */
    public String getMeasureUnitField() {
        return measureUnitField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public String toString() {
        return fieldKey + "(" + getCaption() + ", " + fieldType + (entityId != null ? ", " + entityId : "")
                + (hide ? ", hidden" : "") + ")";
    }
}
