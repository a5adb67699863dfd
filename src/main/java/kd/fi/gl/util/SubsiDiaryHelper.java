package kd.fi.gl.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the subsidiary-ledger and assist reports.
 */
public final class SubsiDiaryHelper {

    private SubsiDiaryHelper() {
    }

    /**
     * The id (as text) of the org view whose tree a tree-shaped org dimension is shown in: the
     * first view of the org entity's structure table (bos_org_structure or
     * bos_adminorg_structure); null when the table holds no tree. The view type and the assist
     * property do not narrow the choice here.
     */
    public static String getOrgViewId(String viewType, String entityId, String assistProp) {
        kd.bos.dataentity.entity.DynamicObjectCollection views = QueryServiceHelper.query(SubsiDiaryHelper.class.getName(),
                entityId + "_structure", "view", new QFilter[] {QFilter.isNotNull("view")}, "view", 1);
        return views.isEmpty() ? null : String.valueOf(views.get(0).getLong("view"));
    }
}
