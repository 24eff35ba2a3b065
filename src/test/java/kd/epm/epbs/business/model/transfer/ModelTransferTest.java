/*
 * Exercises the model export, which writes a model's chosen business domains and their entities
 * into a zip in the temp file cache, and the import, which rebuilds a model from that zip. The
 * helpers build a model with a domain and a business model through BizModelFixture, run the export
 * task and return its JobResult, run the import task and return its custom data, and list the
 * zip's entry names. The tests check the entries written and the refusal of an empty domain set.
 * They also check rebuilt ids and links with cube data copied, the rollback when an entry is
 * missing, the reuse of a same-typed dimension in an existing model, and the copying of rows of a
 * relational model.
 */
package kd.epm.epbs.business.model.transfer;

import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.bizModel;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.domain;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.model;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.save;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.transfer.EmrModelExportTask;
import kd.epm.emr.business.model.transfer.EmrModelImportTask;
import kd.epm.epbs.business.model.bizmodel.BizModelFixture;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

/** Model export to a zip and import from it, with the import's checks and id mapping. */
public class ModelTransferTest {

    @Before
    public void newRequest() {
        // Each test starts from an empty thread cache so that model caches from an earlier test
        // aren't read.
        ThreadCache.clear();
    }

    /** Model m with domain D<m> and business model S<m> (enabled); returns the export's result. */
    private static JobResult export(long m, boolean enabled) {
        model(m);
        domain(m, 0, 1, 2, 3);
        save(m, bizModel(m, "S" + m, "2", "0"), null, 0, 1, 2, 3);
        if (enabled) {
            // The business model is found by its number S<m>; the test requires an empty result
            // from batchEnable before going on.
            long id = QueryServiceHelper.queryOne("epbs_bizmodel", "id", new QFilter("number", "=", "S" + m).toArray()).getLong("id");
            assertTrue(new BizModelService(m).batchEnable(true, id).isEmpty());
        }
        return export(m, Collections.singleton(BizModelFixture.domainId(m)));
    }

    /**
     * Takes the domain ids explicitly, so a test can also pass an empty set and see the refusal.
     */
    private static JobResult export(long m, Set<Long> domains) {
        EmrModelExportTask task = new EmrModelExportTask();
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", m);
        // Stored data is exported too; importBuildsTheModelAgainUnderNewIds relies on this to find
        // the written cube cell in the new model.
        param.put("isexportdbdata", true);
        // The task reads the domain ids as a byte-serialized set made by ObjectSerialUtil.
        param.put("bizDomainIds", ObjectSerialUtil.toByteSerialized(new HashSet<>(domains)));
        task.execute(RequestContext.get(), param);
        // The task reports through its first custom data entry, whose result key holds the
        // JobResult; on success its data is the zip's URL in the temp file cache.
        return (JobResult) ((Map<?, ?>) task.getCustomData().get(0)).get("result");
    }

    /** Imports the zip at the URL into the target model (id 0: a new model numbered N<m>); returns the custom data. */
    private static java.util.List<Map<String, Object>> importZip(long targetId, String number, String url) {
        // The target model goes to the task as a serialized object. Id 0 makes the task create a
        // new model under the given number, while an existing id imports into that model, as the
        // test with model 7204500 does.
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("epbs_model");
        target.set("id", targetId);
        target.set("number", number);
        target.set("shownumber", number);
        target.set("srcappnum", "epbs");
        EmrModelImportTask task = new EmrModelImportTask();
        Map<String, Object> param = new HashMap<>();
        param.put("dynamicObject", ObjectSerialUtil.toByteSerialized(target));
        param.put("filename", number + ".zip");
        param.put("fileurl", url);
        task.execute(RequestContext.get(), param);
        // An empty list means the import reported nothing; a refused import leaves one map whose
        // result key holds the message.
        return task.getCustomData();
    }

    private static Set<String> entries(String url) throws Exception {
        Set<String> names = new HashSet<>();
        // Reads the zip back through the same temp file cache the export wrote it to.
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    public void exportZipsTheModelsEntitiesAndTheirHashes() throws Exception {
        JobResult result = export(7201000L, false);
        assertEquals("200", result.getCode());
        // Entities are written one file each, named <entity>$p1.dts, next to model.dts and
        // code.dts.
        assertTrue(entries((String) result.getData()).containsAll(java.util.Arrays.asList("model.dts", "code.dts", "epbs_model$p1.dts",
                "epbs_dimension$p1.dts", "epbs_structofentity$p1.dts", "epbs_businessdomain$p1.dts", "epbs_bizmodel$p1.dts", "epbs_relationmodelentity$p1.dts")));
        // Model 7201000 still exists from the call above, but with no domains chosen the export
        // ends with code 500 and a message asking the user to choose a business model.
        JobResult none = export(7201000L, Collections.emptySet());
        assertEquals("500", none.getCode());
        assertEquals("请选择业务模型。", none.getMessage());
    }

    @Test
    public void importBuildsTheModelAgainUnderNewIds() throws Exception {
        long m = 7202000L;
        model(m);
        domain(m, 0, 1, 2, 3);
        save(m, bizModel(m, "S" + m, "2", "0"), null, 0, 1, 2, 3);
        long id = QueryServiceHelper.queryOne("epbs_bizmodel", "id", new QFilter("number", "=", "S" + m).toArray()).getLong("id");
        new BizModelService(m).batchEnable(true, id);
        SaveCommandInfo cell = new SaveCommandInfo();
        cell.setDimensions(java.util.Arrays.asList("Entity", "Account", "Year", "Period"));
        cell.setMeasures(Collections.singletonList("FMONEY"));
        try (OlapDataWriter writer = new OlapCommand(EpbsModelCacheHelper.get(m).getBizModelById(id).getOlapConnection(), cell).CreateWriter()) {
            // Values come with the measure first and then the members in the order given to
            // setDimensions: 12.5 for Entity E01, Account Revenue, Year FY2024 and Period M01.
            writer.setValues(new Object[]{new java.math.BigDecimal("12.5"), "E01", "Revenue", "FY2024", "M01"});
            writer.flush();
        }
        // Cleared so that hasDataInDb reads the cube afresh instead of a cached answer.
        ThreadCache.clear();
        assertTrue(BizModelServiceHelper.hasDataInDb(m, id));
        JobResult result = export(m, Collections.singleton(BizModelFixture.domainId(m)));
        assertEquals(Collections.emptyList(), importZip(0L, "N7202", (String) result.getData()));
        long target = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("number", "=", "N7202").toArray()).getLong("id");
        // The Account dimension of the new model is looked up by model and number, since its id is
        // new.
        DynamicObject account = QueryServiceHelper.queryOne("epbs_dimension", "id,dtypeid", new QFilter("model", "=", target).and("number", "=", "Account").toArray());
        // The rebuilt dimension gets a new id, while its dimension type id is expected to stay
        // 7202003.
        assertNotEquals(7202012L, account.getLong("id"));
        assertEquals(7202003L, account.getLong("dtypeid"));
        DynamicObject domain = QueryServiceHelper.queryOne("epbs_businessdomain", "id", new QFilter("model", "=", target).and("number", "=", "D7202000").toArray());
        // The rebuilt domain holds four dimension references, as many as the indexes 0 to 3 given
        // when the source domain was built.
        assertEquals(4, QueryServiceHelper.query("epbs_dimmodelref", "id", new QFilter("businessdomain", "=", domain.getLong("id")).toArray()).size());
        DynamicObject bizModel = QueryServiceHelper.queryOne("epbs_bizmodel", "id,enable,priority,cubenumber,businessdomainid",
                new QFilter("model", "=", target).and("number", "=", "S7202000").toArray());
        assertEquals("1", bizModel.getString("enable"));
        // priority holds the id of the new Account dimension, so ids inside the business model are
        // mapped to the rebuilt records.
        assertEquals(account.getString("id"), bizModel.getString("priority"));
        assertEquals(domain.getLong("id"), bizModel.getLong("businessdomainid"));
        // The cube number is the business model number followed by the target model's id, for
        // example S7202000 and then the new id, and that cube must exist in OLAP.
        assertEquals("S7202000" + target, bizModel.getString("cubenumber"));
        assertTrue(OlapServiceHelper.isExistCube(bizModel.getString("cubenumber"), target));
        assertTrue(QueryServiceHelper.exists("epbs_businessdomain", new QFilter("model", "=", target).and("number", "=", "Default_Business_Domain").toArray()));
        ThreadCache.clear();
        // The cell of 12.5 written to the source cube must now be present in the new model's cube.
        assertTrue(BizModelServiceHelper.hasDataInDb(target, bizModel.getLong("id")));
    }

    @Test
    public void incompleteFileIsRefusedAndTheNewModelRemoved() throws Exception {
        // Builds a copy of this export that lacks epbs_structofyear$p1.dts and keeps every other
        // entry.
        String url = (String) export(7203000L, false).getData();
        java.io.ByteArrayOutputStream cut = new java.io.ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
             ZipOutputStream out = new ZipOutputStream(cut)) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.getName().equals("epbs_structofyear$p1.dts")) {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    // ZipInputStream ends each read at the current entry's boundary, so
                    // readAllBytes copies just that entry.
                    out.write(in.readAllBytes());
                }
            }
        }
        String cutUrl;
        try (InputStream in = new java.io.ByteArrayInputStream(cut.toByteArray())) {
            cutUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("cut.zip", in, 60);
        }
        // The import compares the zip against what it expects and refuses it, telling the user not
        // to delete data from the file.
        assertEquals(Collections.singletonMap("result", "导入失败：导入文件不全，请勿删除导入文件的数据。"), importZip(0L, "N7203", cutUrl).get(0));
        // The model N7203 that the failed import had begun to create must be gone.
        assertFalse(QueryServiceHelper.exists("epbs_model", new QFilter("number", "=", "N7203").toArray()));
        // The domain D7203000 may remain only in the source model 7203000, so no copy of it is
        // left behind.
        assertFalse(QueryServiceHelper.exists("epbs_businessdomain", new QFilter("number", "=", "D7203000").and("model", "!=", 7203000L).toArray()));
    }

    @Test
    public void importIntoAModelReusesItsDimensionsOfTheSameNumberAndType() {
        String url = (String) export(7204000L, false).getData();
        // Target model T7204 already has its own Entity dimension, 7204511, with type id 7204002.
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum) values (7204500, 'T7204', 'T7204', 'epbs')");
        sql("insert into t_epbs_dimension(fid, fnumber, fmodelid, fdtypeidid) values (7204511, 'Entity', 7204500, 7204002)");
        assertEquals(Collections.emptyList(), importZip(7204500L, "T7204", url));
        // No second Entity dimension is created in the target model.
        assertEquals(1, QueryServiceHelper.query("epbs_dimension", "id", new QFilter("model", "=", 7204500L).and("number", "=", "Entity").toArray()).size());
        // The imported relation model entity Entity points at the existing dimension 7204511
        // instead of a copy.
        assertEquals(7204511L, QueryServiceHelper.queryOne("epbs_relationmodelentity", "dimension", new QFilter("model", "=", 7204500L)
                .and("number", "=", "Entity").toArray()).getLong("dimension"));

        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum) values (7204600, 'U7204', 'U7204', 'epbs')");
        // This Entity has type id 7204003 instead of 7204002, so the same number comes with a
        // different type.
        sql("insert into t_epbs_dimension(fid, fnumber, fmodelid, fdtypeidid) values (7204611, 'Entity', 7204600, 7204003)");
        // A clash of types refuses the whole import, and the message names the dimension.
        assertEquals(Collections.singletonMap("result", "导入失败：维度“Entity”与目标体系的同编码维度的维度类型不一致，不允许导入。"),
                importZip(7204600L, "U7204", url).get(0));
    }

    @Test
    public void importEnablesARelationalModelWithItsRows() {
        long m = 7205000L;
        model(m);
        domain(m, 0, 1, 2, 3);
        // Relational model R<m> is saved with "3" and "1" where the S models use "2" and "0"; the
        // save's message is shown if it fails.
        EpbsOperationResult saved = save(m, bizModel(m, "R" + m, "3", "1"), null, 0, 1, 2, 3);
        assertTrue(saved.getMessage(), saved.isSuccess());
        long id = QueryServiceHelper.queryOne("epbs_bizmodel", "id", new QFilter("number", "=", "R" + m).toArray()).getLong("id");
        assertTrue(new BizModelService(m).batchEnable(true, id).isEmpty());
        // Two rows that differ only in Entity, E01 and E02, are written through the data-model
        // save service.
        BizDataModelCUDRequest rows = new BizDataModelCUDRequest(m, id);
        for (String entity : new String[]{"E01", "E02"}) {
            Map<String, Object> row = new HashMap<>();
            row.put("Entity", entity);
            row.put("Account", "Revenue");
            row.put("Year", "FY2024");
            row.put("Period", "M01");
            rows.add(row);
        }
        // The save reports the number of rows written, here 2.
        assertEquals(Integer.valueOf(2), BizModelSaveServiceHelper.save(rows).getData());
        JobResult result = export(m, Collections.singleton(BizModelFixture.domainId(m)));
        assertEquals(Collections.emptyList(), importZip(0L, "N7205", (String) result.getData()));
        long target = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("number", "=", "N7205").toArray()).getLong("id");
        DynamicObject bizModel = QueryServiceHelper.queryOne("epbs_bizmodel", "id,enable,cubenumber",
                new QFilter("model", "=", target).and("number", "=", "R" + m).toArray());
        assertEquals("1", bizModel.getString("enable"));
        // The imported model must carry a real cube number, not a single blank.
        assertNotEquals(" ", bizModel.getString("cubenumber"));
        ThreadCache.clear();
        // The two rows written to the source must be present in the new model.
        assertTrue(BizModelServiceHelper.hasDataInDb(target, bizModel.getLong("id")));
    }
}
