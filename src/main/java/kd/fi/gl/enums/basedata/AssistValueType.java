package kd.fi.gl.enums.basedata;

/**
 * Value types of an assist dimension (bd_asstacttype.valuetype): "1" base data, "2" assistant
 * data, "3" text typed in by hand.
 */
public final class AssistValueType {

    private AssistValueType() {
    }

    /** Whether the dimension's values are text typed in by hand. */
    public static boolean isManualTxt(String valueType) {
        return "3".equals(valueType);
    }
}
