// Stand-in for the platform's base-data visibility service (kd.bos.servicehelper.basedata).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Which base data an org may use. The stand-in has the plainest rule: all base data is shared by
 * every org, so the filter lets every row pass.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return QFilter.of("1=1");
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return QFilter.of("1=1");
    }
}
