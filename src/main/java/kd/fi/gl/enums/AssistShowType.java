package kd.fi.gl.enums;

/**
 * Display modes of the assist balance report's dimension tree.
 */
public enum AssistShowType {
    /** Tree levels down to a chosen level only. */
    SpecificLevel(1);

    private final int value;

    AssistShowType(int value) {
        this.value = value;
    }

    /**
     * The code stored as the tree style's show type; SpecificLevel is 1.
     */
    public int getValue() {
        return value;
    }
}
