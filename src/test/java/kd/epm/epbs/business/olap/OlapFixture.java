package kd.epm.epbs.business.olap;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Input of the OLAP, data-service and log tests: model m (app epbs, number "FM"+m) with dimensions
 * Entity (E0 > E1, E2) and Account (A0 > A1, A2), each in one default view; a multi business model
 * m+8 ("BM"+m) on cube "CUBE"+m with fields Entity and Account; a relation business model m+9
 * ("RM"+m) with fields Entity, Account and the metric Amount; user 1.
 */
public final class OlapFixture {

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    public static void model(long m) {
        // a new request: nothing cached on this thread by an earlier test's model
        ThreadCache.clear();
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum, fappnums) values (?, ?, ?, 'epbs', ',epbs,')", m, "FM" + m, "FM" + m);
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fmembertreemodel) values (?, 'Entity', '1', 'epbs', 'epbs_structofentity')", m + 1);
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fmembertreemodel) values (?, 'Account', '2', 'epbs', 'epbs_structofaccount')", m + 2);
        sql("insert into t_epbs_dimension(fid, fnumber, fname, fmodelid, fdtypeidid, fdseq, fnonemember) values (?, 'Entity', 'Entity', ?, ?, 0, 'E0')", m + 3, m, m + 1);
        sql("insert into t_epbs_dimension(fid, fnumber, fname, fmodelid, fdtypeidid, fdseq, fnonemember) values (?, 'Account', 'Account', ?, ?, 1, 'A0')", m + 4, m, m + 2);
        sql("insert into t_epbs_struct_view(fid, fnumber, fmodelid, fdimensionid, fisgroup, fisdefault) values (?, 'EV', ?, ?, false, true)", m + 5, m, m + 3);
        sql("insert into t_epbs_struct_view(fid, fnumber, fmodelid, fdimensionid, fisgroup, fisdefault) values (?, 'AV', ?, ?, false, true)", m + 6, m, m + 4);
        sql("insert into t_epbs_businessdomain(fid, fnumber, fmodelid, fisconsolidation) values (?, ?, ?, false)", m + 7, "D" + m, m);
        sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid, ftype, fenable, fbusinessdomainidid, fcubenumber) values (?, ?, 'Biz model', ?, '2', '1', ?, ?)",
                m + 8, "BM" + m, m, m + 7, "CUBE" + m);
        field(m, m + 30, m + 8, "Entity", m + 3, m + 5, 0);
        field(m, m + 31, m + 8, "Account", m + 4, m + 6, 1);
        Object[][] members = {{10, "E0", 1, 0, false, "structofentity", 3, 5}, {11, "E1", 2, 10, true, "structofentity", 3, 5},
                {12, "E2", 2, 10, true, "structofentity", 3, 5}, {20, "A0", 1, 0, false, "structofaccount", 4, 6},
                {21, "A1", 2, 20, true, "structofaccount", 4, 6}, {22, "A2", 2, 20, true, "structofaccount", 4, 6}};
        for (Object[] e : members) {
            sql("insert into t_epbs_" + e[5] + "(fid, fnumber, fname, flevel, fdseq, fisleaf, fenable, fstoragetype, faggoprt, fmodelid, fdimensionid, fviewid, fparentid) "
                            + "values (?, ?, ?, ?, ?, ?, '1', '3', '1', ?, ?, ?, ?)", m + (int) e[0], e[1], e[1] + " name", e[2], e[0], e[4], m,
                    m + (int) e[6], m + (int) e[7], (int) e[3] == 0 ? 0L : m + (int) e[3]);
        }
        if (DB.query(DBRoute.basedata, "select count(*) from t_bos_user where fid = 1", new Object[0], rs -> rs.next() ? rs.getInt(1) : 0) == 0) {
            sql("insert into t_bos_user(fid, fnumber, fname, fusername, fenable) values (1, 'admin', 'Administrator', 'administrator', '1')");
        }
    }

    /** The relation business model m+9 with the metric field Amount; its data model is created by the caller. */
    public static void relation(long m) {
        sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid, ftype, fenable, fbusinessdomainidid, fdmcatalogid) values (?, ?, 'Relation model', ?, '3', '1', ?, 1)",
                m + 9, "RM" + m, m, m + 7);
        field(m, m + 50, m + 9, "Entity", m + 3, m + 5, 0);
        field(m, m + 51, m + 9, "Account", m + 4, m + 6, 1);
        sql("insert into t_epbs_relationmodelentity(fid, fnumber, fname, fbizmodelid, fdimensionid, ftype, fmddimtype, fdatatye, fismetric, fisenable, fdseq, faggoprttype) "
                + "values (?, 'Amount', 'Amount', ?, 0, '4', '3', '1', true, true, 2, '3')", m + 52, m + 9);
    }

    private static void field(long m, long id, long bizModel, String number, long dimension, long view, int seq) {
        sql("insert into t_epbs_relationmodelentity(fid, fnumber, fname, fbizmodelid, fdimensionid, ftype, fmddimtype, fdatatye, fisenable, fdseq, faggoprttype) "
                + "values (?, ?, ?, ?, ?, '1', '1', '2', true, ?, '3')", id, number, number, bizModel, dimension, seq);
        sql("insert into t_epbs_relationmodelview(fentryid, fid, fseq, fviewid) values (?, ?, 0, ?)", id + 10, id, view);
    }
}
