package kd.epm.epbs.business.erp.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Input of the distribution tests: the master tenant (id 9100001, code epbs, data source DS_M) and a
 * child tenant (CHILD, child1, DS_C), the shared strategies S_DIM and S_BIZ of app epbs (once); per base m:
 * source model m with business model m+1, target models m+2, m+3 with business models m+4, m+5, and
 * scheme m+6 distributing details m+7 (S_DIM of business model m+1) and m+8 (S_BIZ of model m) to
 * both targets of the child tenant.
 */
public final class ErpFixture {

    public static final long CHILD = 9100002L;

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static boolean tenants;

    public static synchronized void tenants() {
        if (tenants) {
            return;
        }
        tenants = true;
        sql("insert into t_epbs_csty_tenant(fid, fnumber, fname, ftenantcode, faccountid, fismaster, fiscdatasource) values (9100001, 'M', 'Master', 'epbs', '1', true, 'DS_M'), (9100002, 'C1', 'Child 1', 'child1', '2', false, 'DS_C')");
        sql("insert into t_isc_database_link(fid, fnumber, ftenantcode, faccountid) values (9100011, 'DS_M', 'epbs', '1'), (9100012, 'DS_C', 'child1', '2')");
        sql("insert into t_epbs_mc_strategy(fid, fnumber, fname, fappnum, fmodelid, fistarget, fismodify, fisaddsub, fconfig, fdseq) values (9100021, 'S_DIM', 'Dims', 'epbs', 0, '0', 1, 1, '{\"dim\":\"Entity\"}', 1), (9100022, 'S_BIZ', 'Biz', 'epbs', 0, '0', 1, 0, '{}', 2)");
    }

    public static void scheme(long m) {
        tenants();
        for (long id : new long[]{m, m + 2, m + 3}) {
            sql("insert into t_epbs_model(fid, fnumber, fname, fsrcappnum, fappnums, fenable) values (?, ?, ?, 'epbs', ',epbs,', '1')", id, "M" + id, "Model " + id);
        }
        for (long id : new long[]{m + 1, m + 4, m + 5}) {
            sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid, fenable) values (?, ?, ?, ?, '1')", id, "B" + id, "Biz " + id, id == m + 1 ? m : id - 2);
        }
        sql("insert into t_epbs_mc_disscheme(fid, fnumber, fname, fmodelid, fbizmodel, fapptype, fbatchid, fstatus) values (?, ?, 'Scheme', ?, ?, 'epbs', 0, '0')", m + 6, "DS" + m, m, m + 1);
        sql("insert into t_epbs_mc_disscheme_entryentity(fentryid, fid, fseq, ftenantid, ftarmodel, ftarbizmodel) values (?, ?, 1, ?, ?, ?), (?, ?, 2, ?, ?, ?)",
                m + 10, m + 6, CHILD, m + 2, m + 4, m + 11, m + 6, CHILD, m + 3, m + 5);
        sql("insert into t_epbs_mc_scheme_detail(fid, fschemeid, fstrategynum, fbizid, fentitynumber, fconfig, foptype) values (?, ?, 'S_DIM', ?, 'epbs_bizmodel', '{}', '1'), (?, ?, 'S_BIZ', ?, 'epbs_model', '{}', '1')",
                m + 7, m + 6, m + 1, m + 8, m + 6, m);
    }
}
