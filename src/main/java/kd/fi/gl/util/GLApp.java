package kd.fi.gl.util;

/**
 * The general ledger application's identities.
 */
public class GLApp {

    /**
     * The only instance. The constructor is private, so every caller shares this one.
     */
    public static final GLApp instance = new GLApp();

    private GLApp() {
    }

    /**
     * The resource project of the report module's texts.
     */
    public String reportModule() {
        return "fi-gl-report";
    }
}
