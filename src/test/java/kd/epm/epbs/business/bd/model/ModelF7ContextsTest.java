/*
 * Tests how model picker contexts decide which models a user may pick. There are four models: user
 * 1 administers M, holds a model-dimension right on M+1, and has nothing on M+2 or M+3. A context
 * built from a view feeds ModelListHelper.handleModelShowParam. The list filter it produces is run
 * against epbs_model and cut down to the four test ids. Further cases cover the temporary contexts
 * for another app and for ERP, the report-scheme limit, the deleted-model check, and the error
 * raised when a queried app's service is not deployed.
 */
package kd.epm.epbs.business.bd.model;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.ErpTempModelF7ParamContext;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * The model picker contexts: user 1 administers model m, holds a direct model right on m+1,
 * and has nothing on m+2 (also epbs) or m+3 (emr only).
 */
public class ModelF7ContextsTest {

    private static final long M = 9150100L;
    /**
     * Static, so the rows are inserted only once for the whole class, while the thread cache is
     * still cleared before every test.
     */
    private static boolean loaded;

    @Before
    public void data() {
        // Cleared before the early return, so values cached on the thread by one test are not
        // reused by the next.
        ThreadCache.clear();
        if (loaded) {
            return;
        }
        loaded = true;
        for (long id = M; id < M + 4; id++) {
            // M+3 has emr as its source app and is listed only under emr; the other three belong
            // to epbs.
            sql("insert into t_epbs_model(fid, fnumber, fsrcappnum, fappnums, fenable) values (?, ?, ?, ?, '1')", id, "M" + id,
                    id == M + 3 ? "emr" : "epbs", id == M + 3 ? ",emr," : ",epbs,");
        }
        // The dimension type is inserted only when no DIM_EPBS_MODEL row exists yet, so it is
        // never duplicated.
        sql("insert into t_perm_dimtype(fid, fnumber, fentitytype) select ?, 'DIM_EPBS_MODEL', 'epbs_model' from dual where not exists (select 1 from t_perm_dimtype where fnumber = 'DIM_EPBS_MODEL')", M + 10);
        // Gives user 1 a right on M+1, stored in the org column, for the form epbs_f7test.
        sql("insert into t_perm_userperm(fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid) values (?, 1, ?, 'DIM_EPBS_MODEL', 'epbs', 'epbs_f7test', '47150e89000000ac')", M + 11, M + 1);
        ModelPermHelper.createOrAppendModelAdmin(M, 1L, "epbs", ",epbs,");
    }

    private static FormView view(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setAppId("epbs");
        return new FormView(p);
    }

    private static Set<Long> listed(ModelF7ParamContext ctx) {
        ListShowParameter list = new ListShowParameter();
        ModelListHelper.handleModelShowParam(list, ctx);
        assertEquals("epbs_model", list.getBillFormId());
        // Only ids M to M+3 are kept, so models from other tests do not change the compared sets.
        return QueryServiceHelper.query("epbs_model", "id", list.getListFilterParameter().getFilter().toArray())
                .stream().map(r -> r.getLong("id")).filter(id -> id >= M && id < M + 4).collect(Collectors.toSet());
    }

    @Test
    public void pickerListsManagedAndPermittedModels() {
        // epbs_f7test lists the administered M and the permitted M+1, but neither M+2 nor M+3.
        assertEquals(set(M, M + 1), listed(ModelListHelper.createModelF7Ctx(view("epbs_f7test"))));
        // a form that controls its functions without the model dimension: only managed models
        ModelF7ParamContext managerOnly = ModelListHelper.createModelF7Ctx(view("epbs_structofcustom"));
        assertTrue(managerOnly.isOnlyManager());
        assertEquals(set(M), listed(managerOnly));
    }

    @Test
    public void tempContextsAndTheirFilters() {
        // A temp context for epbs queries the EMR app type and still sees M and M+1.
        ModelF7ParamContext temp = ModelListHelper.createTempModelF7Ctx("epbs");
        assertEquals(Collections.singletonList(AppTypeEnum.EMR), temp.getQueryAppTypes());
        assertTrue(temp.getEffectiveModelIds().containsAll(set(M, M + 1)));

        FormShowParameter show = new FormShowParameter();
        show.setAppId("epbs");
        ErpTempModelF7ParamContext erp = ModelListHelper.createTempModelF7Ctx2Erp(show);
        assertTrue(erp.getEffectiveModelIds().contains(M));
        sql("insert into t_epbs_mc_scnotice(fid, ftarmodelid) values (?, ?)", M + 20, M + 1);
        // Limiting to report schemes drops M, since only M+1 has a scheme notice row.
        Collection<Long> rpt = erp.setRptScheme(true).getLimitedModelIds();
        assertFalse(rpt.contains(M));
    }

    @Test
    public void missingModelAndUndeployedAppAreReported() {
        // check is true for an existing model and false for an id with no row.
        assertTrue(ModelListHelper.check(M));
        assertFalse(ModelListHelper.check(M + 9));
        assertEquals("体系数据不在，可能已删除。", ModelListHelper.getDelMessage());
        TempModelF7ParamContext ctx = new TempModelF7ParamContext();
        ctx.setSrcAppType(AppTypeEnum.EMR);
        ctx.setQueryAppTypes(Collections.singletonList(AppTypeEnum.EMR));
        ctx.setEntityNumber("emr_olap_log_inh");
        try {
            ctx.getEffectiveModelIds();
            throw new AssertionError("no error");
        } catch (KDException e) {
            // The message comes from the call to emr's service, which is not deployed in this
            // environment.
            assertEquals("接口异常:Service EpbsBizCommonMsService of app emr is not deployed.", e.getMessage());
        }
    }

    /**
     * Builds a set from the given ids for comparison with the collected sets.
     */
    private static Set<Long> set(Long... ids) {
        return new java.util.HashSet<>(java.util.Arrays.asList(ids));
    }
}
