/*
 * The setup builds an OLAP cube for model M, saves the EPM001 parameter with opendatalog on, and
 * makes three saves: E1/A1 at 10 and then 15, and E2/A2 at 7. The tests then search the audit log
 * through OlapAuditServiceHelper.search. Because the summaries are written in the background,
 * searches that expect rows poll until they appear. All tests share these saves, so the expected
 * counts assume no other writes to model M.
 */
package kd.epm.epbs.business.log.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.business.paramsetting.ParamSetSaveOp;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * With the audit parameter on, an OLAP save writes one summary document per command and the
 * OLAP server one data document per changed cell; the search joins them back into log bills.
 */
public class OlapAuditServiceHelperTest {

    /**
     * Base id of the model, and M + 8 is the business model that the saves write to.
     */
    static final long M = 9_200_000L;

    /**
     * Set one second before the saves so the search window surely covers them.
     */
    static Date start;

    @BeforeClass
    public static void auditedCube() {
        OlapFixture.model(M);
        BizModelInitHelper.initBizModelOLAPBase(M + 8, EpbsModelCacheHelper.get(M));
        ParamSettingModel audit = new ParamSettingModel();
        audit.setNumber("EPM001");
        audit.setName(new LocaleString("Audit log"));
        audit.setDesc(new LocaleString("Keep the OLAP audit log"));
        audit.setType(PsDataTypeEnum.JSON);
        audit.setParams("{\"opendatalog\":true}");
        new ParamSetSaveOp(true, audit, null).save();
        // Drops this thread's cached values after the parameter save.
        ThreadCache.clear();
        start = new Date(System.currentTimeMillis() - 1000);
        save("E1", "A1", "10");
        save("E1", "A1", "15");
        // The second save on E1/A1 is what gives the old value 10 checked later.
        save("E2", "A2", "7");
    }

    static void save(String entity, String account, String value) {
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(M, M + 8);
        request.setUnifiedRowMeta(false);
        Map<String, Object> row = new HashMap<>();
        row.put("Entity", entity);
        row.put("Account", account);
        row.put("FMONEY", new BigDecimal(value));
        request.add(row);
        // Code 200 is the save's success code, and any other code fails setup.
        assertEquals(200, BizModelSaveServiceHelper.save(request).getCode());
    }

    static AuditLogQueryParam query(Map<String, Set<String>> members) {
        AuditLogQueryParam param = new AuditLogQueryParam();
        param.setModelId(M);
        param.setCubeNumber("CUBE" + M);
        param.setStartTime(start);
        param.setDimMemberMap(members);
        // Both dimensions are listed, which fills the member map of each bill.
        param.setDimensionList(Arrays.asList(new Dimension("Entity"), new Dimension("Account")));
        return param;
    }

    /** The summary documents are written in the background: waits until the search sees them. */
    static Page<AuditLogBill> search(AuditLogQueryParam param, int pageSize, int expected) throws InterruptedException {
        Page<AuditLogBill> page = null;
        for (int i = 0; i < 50; i++) {
            page = OlapAuditServiceHelper.search(param, 1, pageSize);
            // Records may be null, which is treated as not yet found.
            if (page.getRecords() != null && page.getRecords().size() >= expected) {
                break;
            }
            Thread.sleep(100);
        }
        return page;
    }

    @Test
    public void aSavedCellIsFoundByItsMembersWithItsOldAndNewValue() throws InterruptedException {
        Page<AuditLogBill> page = search(query(Collections.singletonMap("Entity", Collections.singleton("E1"))), 20, 2);
        List<AuditLogBill> bills = page.getRecords();
        assertEquals(2, bills.size());
        // Newest first: the 15 save shows the old value 10. The first save shows an empty old
        // value because the cell had none.
        AuditLogBill latest = bills.get(0);
        assertEquals("15", latest.getNewValue());
        assertEquals("10", latest.getOldValue());
        assertEquals("", bills.get(1).getOldValue());
        assertEquals("Administrator", latest.getUserDy());
        // Member map keys are lowercase dimension numbers, and the values join the member number
        // and its name.
        assertEquals("E1 E1 name", latest.getDimMemberToDojMap().get("entity"));
        assertEquals("A1 A1 name", latest.getDimMemberToDojMap().get("account"));
    }

    @Test
    public void searchRules() throws InterruptedException {
        // without member filters the summaries are searched first and each event's cells follow
        Set<String> values = new HashSet<>();
        for (AuditLogBill bill : search(query(null), 20, 3).getRecords()) {
            values.add(bill.getNewValue());
        }
        assertEquals(new HashSet<>(Arrays.asList("10", "15", "7")), values);
        // a full page carries the code's hint to narrow the search
        Page<AuditLogBill> full = search(query(null), 1, 1);
        assertEquals(1, full.getRecords().size());
        assertTrue(full.getMessage().startsWith("查询结果超过10000条"));
        // a period before the saves finds nothing
        AuditLogQueryParam before = query(null);
        // The window runs from one hour to half an hour before start, so the saves fall outside
        // it.
        before.setStartTime(new Date(start.getTime() - 3_600_000L));
        before.setEndTime(new Date(start.getTime() - 1_800_000L));
        assertEquals(0, OlapAuditServiceHelper.search(before, 1, 20).getTotal());
        // a member no cell has finds nothing
        assertEquals(0, OlapAuditServiceHelper.search(query(Collections.singletonMap("Entity", Collections.singleton("E0"))), 1, 20).getTotal());
    }

    @Test
    public void anEmptyCommandListIsRefused() {
        try {
            // An empty command list is refused with IllegalArgumentException.
            OlapAuditServiceHelper.enhanceCommandWithAudit(M, "CUBE" + M, Collections.emptyList());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("parameter commandInfo can not be null", e.getMessage());
        }
    }
}
