package kd.fi.gl.report;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the reports shown in the user's language.
 */
public final class ReportMulLang {

    private ReportMulLang() {
    }

    /** The label of total rows, also used to find them by name. */
    public static String getHeJi() {
        // Code that finds total rows by name must compare with this value, not with a fixed text.
        return ResManager.loadKDString("合计", "ReportMulLang_0", "fi-gl-report");
    }
}
