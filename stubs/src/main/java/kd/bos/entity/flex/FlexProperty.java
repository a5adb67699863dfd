// Stand-in for the platform's flex (assist dimension) property (kd.bos.entity.flex): a plain bean.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One assist dimension of a flex field: its caption, where its values come from (an entity number
 * for base data) and the kind of value.
 */
public class FlexProperty {

    private String displayProp;
    private LocaleString name;
    private String valueSource;
    private String valueType;

    /**
     * The JSON text of the display settings, e.g. {"disp":{"dispprop":"1"}}; may be empty.
     */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * The entity number the values are taken from (for base-data dimensions).
     */
    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
