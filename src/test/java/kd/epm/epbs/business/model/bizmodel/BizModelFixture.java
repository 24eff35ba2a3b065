/*
 * Builds the business model test data. model() writes, for each entry of DIMS, a dimension type, a
 * dimension, a default view and a root with two leaves, all with raw SQL. domain(), bizModel() and
 * save() then go through the domain and business model save actions; bizModel() looks up the
 * domain by number, so domain() must have saved first. enabled() runs model, domain over all four
 * dimensions, save and enable in that order, and writeCell() needs an enabled model because it
 * opens the cube connection from the model cache. Ids from m: types m+2+i, dimensions m+11+i,
 * views m+21+i, members from m+100+10i.
 */
package kd.epm.epbs.business.model.bizmodel;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.bizmodel.EmrBizModelSaveAction;
import kd.epm.emr.business.model.bizmodel.EmrDomainSaveAction;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Input of the business model tests: model m (app epbs) with dimension types m+2..m+5 and dimensions
 * Entity (m+11), Account (m+12), Year (m+13), Period (m+14), each with a default view (m+21..m+24)
 * and members root > two leaves (the first leaf is the dimension's default member).
 */
public final class BizModelFixture {

    /**
     * Each row holds the dimension number, the type code, the tree table suffix, then the numbers
     * of the two leaves; the first leaf is stored as the dimension's fnonemember. The row index is
     * the dimension index that domain() and save() take.
     */
    static final String[][] DIMS = {{"Entity", "1", "structofentity", "E01", "E02"}, {"Account", "2", "structofaccount", "Revenue", "Cost"},
            {"Year", "3", "structofyear", "FY2024", "FY2025"}, {"Period", "4", "structofperiod", "M01", "M02"}};

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    public static void model(long m) {
        sql("insert into t_epbs_model(fid, fnumber, fname, fshownumber, fsrcappnum, fappnums, fcreatorid) values (?, ?, 'Sales model', ?, 'epbs', ',epbs,', 1)", m, "M" + m, "M" + m);
        for (int i = 0; i < DIMS.length; i++) {
            String[] d = DIMS[i];
            sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fstatus, fmembertreemodel) values (?, ?, ?, 'epbs', '1', ?)", m + 2 + i, d[0], d[1], "epbs_" + d[2]);
            // The short number is the first three letters, e.g. "Acc" for Account; dseq i+1 keeps
            // the order of DIMS.
            sql("insert into t_epbs_dimension(fid, fnumber, fname, fshortnumber, fnonemember, fmodelid, fdtypeidid, fdseq) values (?, ?, ?, ?, ?, ?, ?, ?)",
                    m + 11 + i, d[0], d[0], d[0].substring(0, 3), d[3], m, m + 2 + i, i + 1);
            sql("insert into t_epbs_struct_view(fid, fnumber, fname, fmodelid, fdimensionid, fisgroup, fisdefault) values (?, ?, ?, ?, ?, false, true)",
                    m + 21 + i, d[0] + "V", d[0], m, m + 11 + i);
            String insert = "insert into t_epbs_" + d[2] + "(fid, fnumber, fname, flevel, fdseq, fisleaf, fenable, fmodelid, fdimensionid, fparentid, fviewid, faggoprt, fstoragetype)"
                    + " values (?, ?, ?, ?, ?, ?, '1', ?, ?, ?, ?, '1', '3')";
            // Dimension i has its root at m+100+10i with parent 0 at level 1 and its leaves after
            // it at level 2, e.g. Account (i=1) has root m+110, Revenue m+111 and Cost m+112.
            long root = m + 100 + 10 * i;
            sql(insert, root, d[0], d[0], 1, 0, false, m, m + 11 + i, 0L, m + 21 + i);
            sql(insert, root + 1, d[3], d[3], 2, 1, true, m, m + 11 + i, root, m + 21 + i);
            sql(insert, root + 2, d[4], d[4], 2, 2, true, m, m + 11 + i, root, m + 21 + i);
        }
    }

    /** Saves business domain "D<m>" with the model's dimensions of the given indexes (0 Entity .. 3 Period). */
    public static EpbsOperationResult domain(long m, int... dims) {
        // One dimmodelref row per index, with the dimension's default view as its only view.
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("epbs_businessdomain");
        domain.set("number", "D" + m);
        domain.set("name", "Sales domain");
        domain.set("model", m);
        DynamicObject[] rows = new DynamicObject[dims.length];
        for (int i = 0; i < dims.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject("epbs_dimmodelref");
            rows[i].set("model", m);
            rows[i].set("dimension", m + 11 + dims[i]);
            rows[i].set("createtype", "2");
            rows[i].set("aggoprttype", "3");
            rows[i].getDynamicObjectCollection("dimviews").addNew().set("view", m + 21 + dims[i]);
        }
        // The action runs without a page.
        return new EmrDomainSaveAction(null, m, domain, rows).doAction();
    }

    public static long domainId(long m) {
        return QueryServiceHelper.queryOne("epbs_businessdomain", "id", new kd.bos.orm.query.QFilter("number", "=", "D" + m).toArray()).getLong("id");
    }

    /** A business model of the model's domain: the model object, to be completed before saving. */
    public static DynamicObject bizModel(long m, String number, String type, String source) {
        DynamicObject bizModel = BusinessDataServiceHelper.newDynamicObject("epbs_bizmodel");
        bizModel.set("number", number);
        bizModel.set("name", "Model " + number);
        bizModel.set("model", m);
        bizModel.set("type", type);
        bizModel.set("businessdomainid", domainId(m));
        bizModel.set("priority", "");
        bizModel.set("uniquecheck", "");
        bizModel.set("modelsource", source);
        bizModel.set("dmcatalog_id", 9001L);
        return bizModel;
    }

    /** Saves the business model with fields for the dimensions of the given indexes, named by their numbers unless given. */
    public static EpbsOperationResult save(long m, DynamicObject bizModel, String[] numbers, int... dims) {
        DynamicObject[] rows = new DynamicObject[dims.length];
        for (int i = 0; i < dims.length; i++) {
            // With numbers null each field is numbered after its dimension; a given array needs
            // one entry per index, and a repeated entry such as two "Entity" lets a test reach the
            // duplicate check.
            DynamicObject f = rows[i] = BusinessDataServiceHelper.newDynamicObject("epbs_relationmodelentity");
            f.set("model", m);
            f.set("number", numbers != null ? numbers[i] : DIMS[dims[i]][0]);
            f.set("name", DIMS[dims[i]][0]);
            f.set("dimension", m + 11 + dims[i]);
            f.set("type", "1");
            f.set("createtype", "2");
            f.set("datatye", "2");
            f.set("aggoprttype", "3");
            f.set("isenable", true);
            f.set("ismustinput", true);
            // Reads the id behind the domain reference that bizModel() set.
            f.set("businessdomainid", bizModel.get("businessdomainid_id"));
            f.set("dseq", i + 1);
            // Each field lists the dimension's default view as its member source.
            f.getDynamicObjectCollection("dimmembers").addNew().set("view", m + 21 + dims[i]);
        }
        return new EmrBizModelSaveAction(null, m, bizModel, rows).doAction();
    }

    /** Model m with domain D<m> and the enabled multi-dimensional business model of the number over all four dimensions; its id. */
    public static long enabled(long m, String number) {
        model(m);
        domain(m, 0, 1, 2, 3);
        save(m, bizModel(m, number, "2", "0"), null, 0, 1, 2, 3);
        long id = saved(number).getLong("id");
        // The result of batchEnable is not checked here; BizModelJobsTest asserts on it in its own
        // copy of this sequence.
        new BizModelService(m).batchEnable(true, id);
        return id;
    }

    /** Writes one cell (E01, Revenue, FY2024, M01) into the cube of the enabled business model. */
    public static void writeCell(long m, long id) {
        SaveCommandInfo cell = new SaveCommandInfo();
        // The value array in setValues follows this layout: the measure first, then one member per
        // dimension in this order.
        cell.setDimensions(java.util.Arrays.asList("Entity", "Account", "Year", "Period"));
        cell.setMeasures(java.util.Collections.singletonList("FMONEY"));
        try (OlapDataWriter writer = new OlapCommand(EpbsModelCacheHelper.get(m).getBizModelById(id).getOlapConnection(), cell).CreateWriter()) {
            writer.setValues(new Object[]{new java.math.BigDecimal("12.5"), "E01", "Revenue", "FY2024", "M01"});
            writer.flush();
        }
        // Cleared so later reads in the same thread do not reuse values cached around the write.
        ThreadCache.clear();
    }

    /**
     * Reads back the saved row by number, with the fields the tests assert on.
     */
    public static DynamicObject saved(String number) {
        return QueryServiceHelper.queryOne("epbs_bizmodel", "id,number,enable,cubenumber,priority,datamodelid,vlaaccountid",
                new kd.bos.orm.query.QFilter("number", "=", number).toArray());
    }
}
