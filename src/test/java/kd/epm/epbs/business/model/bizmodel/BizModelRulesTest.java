/*
 * Tests the business model service rules: number patterns, the one-dimension-per-kind check on
 * save, enabling with and without a catalog, enabling twice after a rename, disabling, and the
 * model delete reference check. Each test builds its own model and domain under a distinct id
 * through the fixture, so no rows are shared. Each also clears the thread cache first, because the
 * services read models through it.
 */
package kd.epm.epbs.business.model.bizmodel;

import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.bizModel;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.domain;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.model;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.save;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.saved;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.sysmodel.ModelDeleteRefHelper;
import kd.epm.epbs.business.model.sysmodel.ModelRefResult;

/** The rules the business model jobs rest on: number checks, dimension checks, enabling, reference checks. */
public class BizModelRulesTest {

    @Before
    public void newRequest() {
        // Cached model data is held per thread, so clearing it keeps a test from reading a model
        // cached by an earlier test on the same thread.
        ThreadCache.clear();
    }

    /**
     * Passes only if the check throws KDBizException with exactly this message; a check that
     * returns normally fails with the message as its reason.
     */
    private static void assertRefused(Runnable check, String message) {
        try {
            check.run();
            fail(message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void numbersAreCheckedForTheirPattern() {
        String number = "编码长度应为3到30个字符，仅可包含半角数字、字母、点号和横线。编码不能以点号或横线开头，且点号不能连续。";
        // .ab1 starts with a dot, a..b has two dots in a row, and ab has two characters, one below
        // the minimum of three; all three get the same pattern message.
        assertRefused(() -> BizModelServiceHelper.checkNumber(".ab1"), number);
        assertRefused(() -> BizModelServiceHelper.checkNumber("a..b"), number);
        assertRefused(() -> BizModelServiceHelper.checkNumber("ab"), number);
        // Returns normally for a number that starts with a letter and mixes digits, one dot, a
        // dash and an underscore.
        BizModelServiceHelper.checkNumber("S.01-a_b");
        assertRefused(() -> BizModelServiceHelper.checkFieldNumber(false, "1abc"), "编码必须以字母开头，只能包含字母、数字和下划线，请修改后重试。");
        // 1abc fails on its first character, while this number starts with a letter but has 27
        // characters, two past the field limit of 25.
        assertRefused(() -> BizModelServiceHelper.checkFieldNumber(false, "a23456789012345678901234567"), "字段编码请录入1到25个字符。");
        BizModelServiceHelper.checkFieldNumber(false, "amount_1");
    }

    @Test
    public void aModelTakesOneDimensionOfAKindAndIsSavedNotAtAll() {
        model(7301000L);
        domain(7301000L, 0, 1, 2, 3);
        assertEquals("维度类型“科目”的维度只允许有一个，请检查。",
                save(7301000L, bizModel(7301000L, "S7301", "2", "0"), new String[]{"Account", "Account2"}, 1, 1).getMessage());
        // The refused save leaves no business model row behind.
        assertFalse(QueryServiceHelper.exists("epbs_bizmodel", new QFilter("number", "=", "S7301").toArray()));
    }

    @Test
    public void enablingWithoutCatalogFailsAndLeavesTheModelOff() {
        model(7302000L);
        domain(7302000L, 0, 1, 2, 3);
        DynamicObject noCatalog = bizModel(7302000L, "S7302", "2", "0");
        // With the catalog id cleared to 0 the save still succeeds; only enabling checks for the
        // catalog.
        noCatalog.set("dmcatalog_id", 0L);
        save(7302000L, noCatalog, null, 0, 1, 2, 3);
        long id = saved("S7302").getLong("id");
        // batchEnable maps each failing id to its message; the single id fails with the catalog
        // message, and enable keeps its saved value "2".
        assertEquals(Collections.singletonMap(id, "模型“Model S7302”启用失败：所属模型集不能为空。"), new BizModelService(7302000L).batchEnable(true, id));
        assertEquals("2", saved("S7302").getString("enable"));
    }

    @Test
    public void enablingAgainKeepsTheDataModelAndTakesTheNewName() {
        model(7303000L);
        domain(7303000L, 0, 1, 2, 3);
        save(7303000L, bizModel(7303000L, "S7303", "2", "0"), null, 0, 1, 2, 3);
        long id = saved("S7303").getLong("id");
        new BizModelService(7303000L).batchEnable(true, id);
        long dataModel = saved("S7303").getLong("datamodelid");
        // The rename goes straight to the table, past the service, and the cache is cleared so the
        // second enable reads the new name.
        sql("update t_epbs_bizmodel set fname = 'Renamed' where fid = ?", id);
        ThreadCache.clear();
        // An empty map means no failures: the second enable keeps the data model id recorded by
        // the first and copies the new name onto that data model.
        assertTrue(new BizModelService(7303000L).batchEnable(true, id).isEmpty());
        assertEquals(dataModel, saved("S7303").getLong("datamodelid"));
        assertEquals("Renamed", QueryServiceHelper.queryOne("epdm_datamodel", "name", new QFilter("id", "=", dataModel).toArray()).getString("name"));
    }

    @Test
    public void disablingAnAccountingEventModelTurnsItsAccountOff() {
        model(7304000L);
        domain(7304000L, 0, 1, 2, 3);
        save(7304000L, bizModel(7304000L, "S7304", "3", "1"), null, 0, 1, 2, 3);
        long id = saved("S7304").getLong("id");
        new BizModelService(7304000L).batchEnable(true, id);
        // Disabling returns no failures, sets enable to "0" and turns off the ai_vlaaccount row
        // whose number equals the model's cube number.
        assertTrue(new BizModelService(7304000L).batchEnable(false, id).isEmpty());
        assertEquals("0", saved("S7304").getString("enable"));
        assertFalse(QueryServiceHelper.queryOne("ai_vlaaccount", "enable", new QFilter("number", "=", saved("S7304").getString("cubenumber")).toArray()).getBoolean("enable"));
    }

    @Test
    public void aModelWithBusinessDomainsIsReferenced() {
        model(7305000L);
        // Default domains alone write three dimension-model reference rows, yet they do not make
        // the model referenced.
        BizModelServiceHelper.saveDefaultDomain(7305000L);
        assertFalse(ModelDeleteRefHelper.getInstance(7305000L).hasRef().isHasRef());
        assertEquals(3, QueryServiceHelper.query("epbs_dimmodelref", "id", new QFilter("model", "=", 7305000L).toArray()).size());
        domain(7305000L, 0, 1, 2, 3);
        // Once a business domain exists the model is referenced, and the message names domain
        // number D7305000; it is also the assertion text, so a failure shows it.
        ModelRefResult ref = ModelDeleteRefHelper.getInstance(7305000L).hasRef();
        assertTrue(ref.isHasRef());
        assertTrue(ref.getMsg(), ref.getMsg().contains("D7305000"));
    }
}
