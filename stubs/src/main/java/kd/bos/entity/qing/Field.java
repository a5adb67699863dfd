// Stand-in for the platform's light-analysis field (kd.bos.entity.qing): a plain serialisable bean.
package kd.bos.entity.qing;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One column of a {@link QingMeta}.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private LocaleString name;
    private int fieldType;
    private boolean hide;
    private String entity;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * One of the {@link QingFieldType#toNumber()} values.
     */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /**
     * The entity a base-data column refers to, or null.
     */
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        return key + "(" + name + ", type " + fieldType + (hide ? ", hidden" : "")
                + (entity != null ? ", " + entity : "") + ")";
    }
}
