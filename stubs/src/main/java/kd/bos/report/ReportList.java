// Stand-in for the platform's report list control (kd.bos.report): a marker object, nothing is read from it.
package kd.bos.report;

/**
 * The list control of a report page. The code only passes it on (to the export), so the stand-in
 * holds nothing.
 */
public class ReportList {
}
