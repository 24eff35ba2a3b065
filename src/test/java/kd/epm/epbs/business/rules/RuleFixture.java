/*
 * Seeds the shared test database through DB.execute on the basedata route. model writes a
 * datasource and model row, then two dimensions with their member trees and default views, a
 * business domain, dimension references, a business model bound to cube "C"+m and its two relation
 * fields. It then creates the olap_* tables if absent and fills the cube's members and four cells.
 * Every id is m plus a fixed offset, so tests pick distinct m values to keep their rows apart, and
 * model must run for m before rule, relation, dataModel or value use it. Dimension, domain, view
 * and rule rows go to tables prefixed by the app, while dimtype, datasource and model rows always
 * go to the epbs tables.
 */
package kd.epm.epbs.business.rules;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Input of the rule tests: model m (app epbs) with dimensions Entity (m+1: E0 > E1 (m+11), E2 (m+12))
 * and Account (m+4: A0 > A1 (m+16), A2 (m+17), A3 (m+18)), domain m+40, multidimensional business
 * model "BM"+m (m+50) on cube "C"+m holding E1/A1 = 10, E1/A2 = 5, E2/A1 = 7, E2/A2 = 1. A model of
 * another source app keeps that app's data in its own entities (app + "_dimension", ...).
 */
public final class RuleFixture {

    /**
     * Runs one statement with positional parameters; every helper here writes through it, so all
     * fixture rows land on the basedata route.
     */
    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Builds the model under the default epbs app.
     */
    public static void model(long m) {
        model(m, "epbs");
    }

    public static void model(long m, String app) {
        String cube = "C" + m;
        // The datasource id is m+60, and the model row below points to it.
        sql("insert into t_epbs_datasource(fid, fdataconnect) values (?, 'localhost')", m + 60);
        // fappnums wraps the app in commas, e.g. ",epbs,".
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum, fappnums, fdatasourceid) values (?, ?, ?, ?, ?, ?)", m, "M" + m, "M" + m, app, "," + app + ",", m + 60);
        // Entity: dimension m+1, dimension type m+2, view m+30; root E0 at m+10 with E1 (m+11) and
        // E2 (m+12) under it.
        dimension(m, app, 1, "Entity", "ENT", "1", "entity", 30, new Object[][]{{10, "E0", 0}, {11, "E1", 10}, {12, "E2", 10}});
        // Account: dimension m+4, dimension type m+5, view m+31; root A0 at m+15 with A1, A2 and
        // A3 at m+16 to m+18.
        dimension(m, app, 4, "Account", "ACC", "2", "account", 31, new Object[][]{{15, "A0", 0}, {16, "A1", 15}, {17, "A2", 15}, {18, "A3", 15}});
        // The domain is m+40; the dimension references and the business model below all point to
        // it.
        sql("insert into t_" + app + "_businessdomain(fid, fnumber, fmodelid, fisconsolidation) values (?, ?, ?, false)", m + 40, "D" + m, m);
        // References m+41 and m+42 tie Entity (seq 0) and Account (seq 1) to domain m+40.
        sql("insert into t_" + app + "_dimmodelref(fid, fmodelid, fbusinessdomainid, fdimensionid, fdseq) values (?, ?, ?, ?, 0)", m + 41, m, m + 40, m + 1);
        sql("insert into t_" + app + "_dimmodelref(fid, fmodelid, fbusinessdomainid, fdimensionid, fdseq) values (?, ?, ?, ?, 1)", m + 42, m, m + 40, m + 4);
        // Business model m+50 in domain m+40, bound to cube "C"+m; the column name
        // fbusinessdomainidid is used as it stands.
        sql("insert into t_" + app + "_bizmodel(fid, fnumber, fmodelid, ftype, fenable, fbusinessdomainidid, fcubenumber) values (?, ?, ?, '2', '1', ?, ?)", m + 50, "BM" + m, m, m + 40, cube);
        // Relation fields m+51 and m+52 link Entity and Account to business model m+50, with view
        // entries m+151 and m+152.
        field(m, app, 51, "Entity", 1, 30);
        field(m, app, 52, "Account", 4, 31);
        // IF NOT EXISTS lets several models in one database share these tables; each model only
        // adds rows keyed by its own cube name.
        sql("CREATE TABLE IF NOT EXISTS olap_cube (fcube VARCHAR PRIMARY KEY, fproperties VARCHAR, fcreatetime TIMESTAMP)");
        sql("CREATE TABLE IF NOT EXISTS olap_dimension (fcube VARCHAR, fdimension VARCHAR, fseq INT, fdefaultmember VARCHAR, fallownull BOOLEAN, "
                + "fsimplemember BOOLEAN, fautocreate BOOLEAN, fproperties VARCHAR, PRIMARY KEY (fcube, fdimension))");
        sql("CREATE TABLE IF NOT EXISTS olap_member (fcube VARCHAR, fdimension VARCHAR, fnumber VARCHAR, fparent VARCHAR, faggfactor INT, "
                + "fstoragetype VARCHAR, faggshieldrule VARCHAR, fseq BIGINT, PRIMARY KEY (fcube, fdimension, fnumber))");
        sql("CREATE TABLE IF NOT EXISTS olap_measure (fcube VARCHAR, fmeasure VARCHAR, fdatatype VARCHAR, faggshieldrule VARCHAR, fseq INT, PRIMARY KEY (fcube, fmeasure))");
        sql("CREATE TABLE IF NOT EXISTS olap_cell (fcube VARCHAR, fkey VARCHAR, fmeasure VARCHAR, fvaluetype VARCHAR(1), fvalue VARCHAR, PRIMARY KEY (fcube, fkey, fmeasure))");
        sql("insert into olap_cube(fcube) values (?)", cube);
        // Account is registered at seq 0 and Entity at seq 1, the same order the cell key text
        // uses.
        sql("insert into olap_dimension(fcube, fdimension, fseq) values (?, 'Account', 0), (?, 'Entity', 1)", cube, cube);
        sql("insert into olap_measure(fcube, fmeasure, fseq) values (?, 'FMONEY', 0)", cube);
        // A null parent marks a root; the loop index becomes fseq, so members keep this order.
        String[][] members = {{"Entity", "E0", null}, {"Entity", "E1", "E0"}, {"Entity", "E2", "E0"},
                {"Account", "A0", null}, {"Account", "A1", "A0"}, {"Account", "A2", "A0"}, {"Account", "A3", "A0"}};
        for (int i = 0; i < members.length; i++) {
            sql("insert into olap_member(fcube, fdimension, fnumber, fparent, faggfactor, fseq) values (?, ?, ?, ?, 1, ?)", cube, members[i][0], members[i][1], members[i][2], i);
        }
        // Only leaf cells get values; parents and A3 start with no cell.
        cell(cube, "E1", "A1", "10");
        cell(cube, "E1", "A2", "5");
        cell(cube, "E2", "A1", "7");
        cell(cube, "E2", "A2", "1");
    }

    /**
     * Writes one dimension for app: the type row at m+d+1 naming the app's structof and memberof
     * entities, the dimension at m+d with fdseq d, its default view at m+view numbered by the
     * first letter plus V (EV, AV), and one tree row per member.
     */
    private static void dimension(long m, String app, int d, String number, String shortNumber, String type, String tree, int view, Object[][] members) {
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fmembertreemodel, fbasemembermodel) values (?, ?, ?, ?, ?, ?)",
                m + d + 1, number, type, app, app + "_structof" + tree, app + "_memberof" + tree);
        sql("insert into t_" + app + "_dimension(fid, fnumber, fname, fshortnumber, fmodelid, fdtypeidid, fdseq) values (?, ?, ?, ?, ?, ?, ?)",
                m + d, number, number, shortNumber, m, m + d + 1, d);
        sql("insert into t_" + app + "_struct_view(fid, fnumber, fmodelid, fdimensionid, fisgroup, fisdefault) values (?, ?, ?, ?, false, true)",
                m + view, number.substring(0, 1) + "V", m, m + d);
        // Each member is {offset, number, parent offset}; parent 0 marks the root, which gets
        // level 1, its own number as long number and parent id 0. Others get level 2, long number
        // root!number (e.g. E0!E1, taken from the first entry) and parent m+offset; fdseq is the
        // raw offset and fisleaf is true for non-roots only.
        for (Object[] e : members) {
            boolean root = (int) e[2] == 0;
            sql("insert into t_" + app + "_structof" + tree + "(fid, fnumber, flongnumber, flevel, fdseq, fisleaf, fenable, fstoragetype, fmodelid, fdimensionid, fparentid, fviewid)"
                            + " values (?, ?, ?, ?, ?, ?, '1', '1', ?, ?, ?, ?)", m + (int) e[0], e[1], root ? e[1] : members[0][1] + "!" + e[1],
                    root ? 1 : 2, e[0], !root, m, m + d, root ? 0L : m + (int) e[2], m + view);
        }
    }

    /**
     * Relation field m+f on business model m+50 for dimension m+d, with a view entry at m+f+100
     * pointing to view m+view; fdseq takes f.
     */
    private static void field(long m, String app, int f, String number, int d, int view) {
        sql("insert into t_" + app + "_relationmodelentity(fid, fnumber, fmodelid, fbizmodelid, fdimensionid, fisenable, fdseq) values (?, ?, ?, ?, ?, true, ?)",
                m + f, number, m, m + 50, m + d, f);
        sql("insert into t_" + app + "_relationmodelview(fentryid, fid, fseq, fviewid) values (?, ?, 0, ?)", m + f + 100, m + f, m + view);
    }

    /**
     * Writes one numeric FMONEY cell; the key text, e.g. {"Account":"A1","Entity":"E1"}, must
     * match the one value builds character for character.
     */
    public static void cell(String cube, String entity, String account, String value) {
        sql("insert into olap_cell(fcube, fkey, fmeasure, fvaluetype, fvalue) values (?, ?, 'FMONEY', 'N', ?)",
                cube, "{\"Account\":\"" + account + "\",\"Entity\":\"" + entity + "\"}", value);
    }

    /** A stored rule of the type with one segment of the script, owned by the business model. */
    public static void rule(long m, long id, int type, String script) {
        rule(m, "epbs", id, type, script);
    }

    /**
     * Rule row id numbered "R"+id in domain m+40, plus its one enabled segment S1 at entry id id+1
     * owned by business model m+50; the script goes into fsegment_commitjsexpr. Callers must keep
     * both id and id+1 free.
     */
    public static void rule(long m, String app, long id, int type, String script) {
        sql("insert into t_" + app + "_rule_entity(fid, fnumber, fmodelid, fdomainid, fsequence, fruletype, fstatus) values (?, ?, ?, ?, 1, ?, '1')",
                id, "R" + id, m, m + 40, type);
        sql("insert into t_" + app + "_rule_entity_entryentity(fentryid, fid, fseq, fsegment_name, fsegment_commitjsexpr, fsegment_ownermodelid, fsegment_isenable)"
                + " values (?, ?, 0, 'S1', ?, ?, '1')", id + 1, id, script, m + 50);
    }


    /**
     * The relation business model "RM"+m (m+9) with fields Entity, Account and the metric Amount, its
     * data model's table created by the module, holding E1/A1 = 10, E1/A2 = 20, E2/A1 = 30, E2/A2 = 5
     * (ids 1-4); answers the table.
     */
    public static String relation(long m) {
        // Business model m+9 in domain m+40 with catalog 1; it reuses the Entity and Account
        // dimensions of model m.
        sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid, ftype, fenable, fbusinessdomainidid, fdmcatalogid) values (?, ?, 'Relation', ?, '3', '1', ?, 1)",
                m + 9, "RM" + m, m, m + 40);
        // Each field is {offset, number, dimension id, ftype, fdatatye, metric} at ids m+83 to
        // m+85; Amount has no dimension (0) and is the only metric, and it alone gets fmddimtype
        // "3".
        Object[][] fields = {{83, "Entity", m + 1, "1", "2", false}, {84, "Account", m + 4, "1", "2", false}, {85, "Amount", 0L, "4", "1", true}};
        for (int i = 0; i < fields.length; i++) {
            sql("insert into t_epbs_relationmodelentity(fid, fnumber, fname, fmodelid, fbizmodelid, fdimensionid, ftype, fmddimtype, fdatatye, fismetric, fisenable, fdseq, faggoprttype)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, true, ?, '3')", m + (int) fields[i][0], fields[i][1], fields[i][1], m, m + 9, fields[i][2],
                    fields[i][3], i == 2 ? "3" : "1", fields[i][4], fields[i][5], i);
        }
        // Only the two dimension fields get view entries (m+183, m+184), pointing at the default
        // views m+30 and m+31.
        sql("insert into t_epbs_relationmodelview(fentryid, fid, fseq, fviewid) values (?, ?, 0, ?), (?, ?, 0, ?)", m + 183, m + 83, m + 30, m + 184, m + 84, m + 31);
        // The table name is read back from initErBase's result, and the insert below relies on
        // that table having fentity, faccount and famount columns.
        String table = kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper.initErBase(m + 9, m).getTableName();
        sql("insert into " + table + "(fid, fentity, faccount, famount) values (1, 'E1', 'A1', 10), (2, 'E1', 'A2', 20), (3, 'E2', 'A1', 30), (4, 'E2', 'A2', 5)");
        return table;
    }

    /** The data model id of the relation business model m+9. */
    public static long dataModel(long m) {
        // Reads the data model id stored on business model m+9 after relation ran; answers 0 when
        // no row matches.
        return DB.query(DBRoute.basedata, "select fdatamodelid from t_epbs_bizmodel where fid = ?", new Object[]{m + 9}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Reads a cell of cube "C"+m by the same key text cell writes; answers null when no cell
     * exists, e.g. after a CLEAR.
     */
    public static String value(long m, String entity, String account) {
        return DB.query(DBRoute.basedata, "select fvalue from olap_cell where fcube = ? and fkey = ?",
                new Object[]{"C" + m, "{\"Account\":\"" + account + "\",\"Entity\":\"" + entity + "\"}"}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
