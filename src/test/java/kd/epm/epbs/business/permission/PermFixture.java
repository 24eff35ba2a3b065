package kd.epm.epbs.business.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Input of the permission tests: model m (app epbs) with dimension Entity (m+1) of members E0 (m+10)
 * > E1 (m+11) > E11 (m+12), E0 > E2 (m+13), E0 > E3 (m+14); its auth sets: Entity alone (group m+20),
 * business object "bill" (group m+21), Entity manage right (group m+22); data role m+5 ("R"+m) of
 * user 1 with one permission tree (m+6) on the model.
 */
public final class PermFixture {

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    public static void model(long m) {
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum, fappnums, fcreatorid) values (?, ?, ?, 'epbs', ',epbs,', 1)", m, "M" + m, "M" + m);
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fmembertreemodel) values (?, 'Entity', '1', 'epbs', 'epbs_structofentity')", m + 2);
        sql("insert into t_epbs_dimension(fid, fnumber, fname, fmodelid, fdtypeidid, fdseq) values (?, 'Entity', 'Entity dim', ?, ?, 0)", m + 1, m, m + 2);
        Object[][] members = {{10, "E0", 0, 1, false}, {11, "E1", 10, 2, false}, {12, "E11", 11, 3, true}, {13, "E2", 10, 2, true}, {14, "E3", 10, 2, true}};
        for (Object[] e : members) {
            sql("insert into t_epbs_structofentity(fid, fnumber, flevel, fdseq, fisleaf, fenable, fmodelid, fdimensionid, fparentid) values (?, ?, ?, 0, ?, '1', ?, ?, ?)",
                    m + (int) e[0], e[1], e[3], e[4], m, m + 1, (int) e[2] == 0 ? 0L : m + (int) e[2]);
        }
        authSet(m, 1L, "1", m + 20, "Entity");
        authSet(m, 0L, "2", m + 21, "bill");
        authSet(m, 3L, "3", m + 22, "Entity");
        sql("insert into t_epbs_dataperm_role(fid, fnumber, fname) values (?, ?, ?)", m + 5, "R" + m, "Role " + m);
        sql("insert into t_epbs_dataperm_roleuser(fid, froleid, fusertype, fuserid) values (?, ?, 'bos_user', 1)", m + 7, m + 5);
        sql("insert into t_epbs_datapermtree(fid, fmodel, froleid, fparentid, ftype) values (?, ?, ?, 0, '1')", m + 6, m, m + 5);
    }

    public static void authSet(long m, long authBiz, String authType, long group, String dimNumber) {
        long id = DB.genGlobalLongId();
        sql("insert into t_epbs_auth_set(fid, fauthbizid, fmodelid, fauthtype, fappnum, fdseq, fenable) values (?, ?, ?, ?, 'epbs', 0, '1')", id, authBiz, m, authType);
        sql("insert into t_epbs_auth_set_entryentity(fentryid, fid, fseq, fgroup, fhasperm, fdimnumber, fentitynumber) values (?, ?, 0, ?, true, ?, 'epbs_structofentity')",
                DB.genGlobalLongId(), id, group, dimNumber);
    }

    /** One assignment row of the role's tree: permval on a member (or record) with a scope. */
    public static void grant(long m, long group, int permval, long member, int scope) {
        long id = DB.genGlobalLongId();
        sql("insert into t_epbs_dataperm_assign(fid, fgroupsetid, fpermtreeid, fpermval, fdseq) values (?, ?, ?, ?, 0)", id, group, m + 6, permval);
        sql("insert into t_epbs_dataperm_assign_entryentity(fentryid, fid, fseq, fmemberid, fscope, fdimnumber, fentitynumber) values (?, ?, 0, ?, ?, 'Entity', 'epbs_structofentity')",
                DB.genGlobalLongId(), id, member, scope);
    }
}
