// Stand-in for the platform's light-analysis data provider contract (kd.bos.entity.qing).
package kd.bos.entity.qing;

/**
 * Implemented by a plug-in that feeds light analysis: the host asks for the columns first, then
 * for pages of rows of the same page.
 */
public interface IQingDataProvider {

    QingMeta getMeta(String pageId);

    /**
     * Rows of the page from {@code startRow} on, at most {@code limit} of them.
     */
    QingData getData(String pageId, int startRow, int limit);
}
