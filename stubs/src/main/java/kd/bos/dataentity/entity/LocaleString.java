// Stand-in for the platform's localised text (kd.bos.dataentity.entity): one string, no languages.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /**
     * The text in the current language; the stand-in keeps one text only.
     */
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
