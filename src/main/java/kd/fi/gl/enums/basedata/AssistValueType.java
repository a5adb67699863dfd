package kd.fi.gl.enums.basedata;

/**
 * The value types of an assist dimension ({@code bd_asstacttype.valuetype}): "1" base data (of
 * the type's value source), "2" assistant data; any other type is text typed in by hand.
 */
public class AssistValueType {

    private AssistValueType() {
    }

    /**
     * Whether values of that type are typed in as text (kept in {@code gl_assist_txt}).
     */
    public static boolean isManualTxt(String valueType) {
        // Null, empty or any other code counts as text; for example, "3" and null both return
        // true.
        return !"1".equals(valueType) && !"2".equals(valueType);
    }
}
