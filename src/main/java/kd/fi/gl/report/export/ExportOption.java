package kd.fi.gl.report.export;

import kd.bos.mvc.export.ExportProgress;

/**
 * Options of a (background) report export run, read by the processor chain and its Excel writer.
 */
public class ExportOption {

    /**
     * False by default, so every org goes into one workbook unless this is set.
     */
    private boolean splitByOrg;
    private ExportProgress exportProgress;
    /**
     * False by default. The chain passes this value to the row storage on each feed, so arrays are
     * not reused unless this is set.
     */
    private boolean recycleRowStorage;
    private String entityID;
    private String conditionOrgName;

    /**
     * One workbook per org when true; otherwise every org goes into one workbook.
     */
    public void setSplitByOrg(boolean splitByOrg) {
        this.splitByOrg = splitByOrg;
    }

    public boolean isSplitByOrg() {
        return splitByOrg;
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    /**
     * Whether the row arrays given back to the run's {@link RecyclableRowStorage} are handed out
     * again; when false they are left to the garbage collector.
     */
    public void setRecycleRowStorage(boolean recycleRowStorage) {
        this.recycleRowStorage = recycleRowStorage;
    }

    public boolean isRecycleRowStorage() {
        return recycleRowStorage;
    }

    /**
     * The report form exported (e.g. "gl_rpt_subledger"); it names the workbook files.
     */
    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public String getEntityID() {
        return entityID;
    }

    /**
     * The org names of the run (the condition printed above the workbook's rows); null until
     * {@link #setConditionOrgName} is called.
     */
    public String getOrgName() {
        // The Excel writer prints a null here as an empty text after the org label.
        return conditionOrgName;
    }

    public void setConditionOrgName(String conditionOrgName) {
        this.conditionOrgName = conditionOrgName;
    }
}
