package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the reciprocal (current-account) set-up: write-off schemes (gl_reciprocalscheme) and the
 * end of the reciprocal initialisation per org, book type and account (gl_reciprocalinit).
 */
public final class ReciprocalUtils {

    private ReciprocalUtils() {
    }

    /**
     * The schemes of the org and account table for the accounts (master ids), each to be run for
     * the currency given (0 for every currency).
     */
    public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long accountTableId, List<Long> accountMasterIds,
                                                        Long currencyId) {
        List<ReciprocalScheme> schemes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_reciprocalscheme", "account,byassgrp", new QFilter[] {
            new QFilter("org", "=", orgId), new QFilter("accounttable", "=", accountTableId),
            new QFilter("account", "in", accountMasterIds)})) {
            schemes.add(new ReciprocalScheme(row.getLong("account"), row.getBoolean("byassgrp"), currencyId));
        }
        return schemes;
    }

    /**
     * The filter on bd_accountview "masterid in (accounts whose reciprocal initialisation is
     * ended for one of the orgs in the book type)"; its value is that set of master ids.
     */
    public static QFilter queryEndInitActFilter(Set<Long> orgIds, Long bookType) {
        Set<Long> accounts = new HashSet<>();
        for (DynamicObject row : queryEndInit(orgIds, bookType, null)) {
            accounts.add(row.getLong("account"));
        }
        return new QFilter("masterid", "in", accounts);
    }

    /**
     * The orgs among {@code orgIds} whose reciprocal initialisation of one of the accounts (master
     * ids) is ended in the book type.
     */
    public static Set<Long> queryEndInitOrgs(Set<Long> orgIds, long bookType, Set<Long> accountMasterIds) {
        Set<Long> orgs = new HashSet<>();
        for (DynamicObject row : queryEndInit(orgIds, bookType, accountMasterIds)) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    private static List<DynamicObject> queryEndInit(Set<Long> orgIds, long bookType, Set<Long> accountMasterIds) {
        QFilter filter = new QFilter("org", "in", orgIds).and("booktype", "=", bookType)
                .and("isfinish", "=", Boolean.TRUE);
        if (accountMasterIds != null) {
            filter.and("account", "in", accountMasterIds);
        }
        return QueryServiceHelper.query("gl_reciprocalinit", "org,account", filter.toArray());
    }
}
