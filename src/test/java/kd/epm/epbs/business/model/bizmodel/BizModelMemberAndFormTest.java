/*
 * Tests the member lookups of BizModelMemberServiceHelper (dynamic calculation and data type) and
 * the form BizModelMetadataOp generates for a business model. calculatedModel changes fixture rows
 * with SQL after the save and then invalidates the model cache, because the helper reads through
 * EpbsModelCacheHelper and would otherwise see the values cached before the changes. The form test
 * regenerates after a manual edit to check that generation rebuilds the control list from the
 * fields, then deletes everything it made.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Member data type and dynamic calculation, and a business model's generated form. */
public class BizModelMemberAndFormTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    /**
     * A full cell address with Year FY2024 and Period M01 fixed; LinkedHashMap keeps the
     * dimensions in this order.
     */
    private static Map<String, String> cell(String entity, String account) {
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Entity", entity);
        cell.put("Account", account);
        cell.put("Year", "FY2024");
        cell.put("Period", "M01");
        return cell;
    }

    /** Model m with business model number, its fields calculated (aggoprttype 5) unless stored. */
    private static void calculatedModel(long m, String number) {
        model(m);
        domain(m, 0, 1, 2, 3);
        save(m, bizModel(m, number, "2", "0"), null, 0, 1, 2, 3);
        // All fields of model m get aggregation type 5, the Entity root (m+100) storage type 5 and
        // the Account leaf Cost (m+112) data type 4.
        sql("update t_epbs_relationmodelentity set faggoprttype = '5' where fmodelid = ?", m);
        sql("update t_epbs_structofentity set fstoragetype = '5' where fid = ?", m + 100);
        sql("update t_epbs_structofaccount set fdatatype = '4' where fid = ?", m + 112);
        EpbsModelCacheHelper.invalidateModelKeyById(m);
    }

    @Test
    public void aDynamicMemberOfACalculatedFieldMakesTheCellDynamic() {
        long m = 7401000L;
        calculatedModel(m, "S7401");
        BizModelMemberServiceHelper helper = new BizModelMemberServiceHelper(m, "S7401");
        // The Entity root on Revenue is reported as dynamic and returned with its dimension and
        // id; the leaf E01 is not, and the same root with Cost returns null.
        DimMember member = helper.isDynamicCalcMember(cell("Entity", "Revenue"));
        assertEquals("Entity", member.getDimension().getNumber());
        assertEquals(m + 100, (long) member.getMemberBean().getId());
        assertNull(helper.isDynamicCalcMember(cell("E01", "Revenue")));
        assertNull(helper.isDynamicCalcMember(cell("Entity", "Cost")));
        // Cost's data type 4 comes back as TXT; a map without Account throws, naming the missing
        // dimension.
        assertEquals(MemberDataTypeEnum.TXT, helper.getMemberDataType(cell("E01", "Cost")).getMemberDataTypeEnum());
        try {
            helper.getMemberDataType(Collections.singletonMap("Entity", "E01"));
            fail();
        } catch (KDBizException e) {
            assertEquals("缺少“Account”维度，请传所有设置了数据类型优先级的维度。", e.getMessage());
        }
    }

    @Test
    public void dataTypesByIdAndStoredFieldsAreReadFromTheirOwnPlaces() {
        long m = 7402000L;
        calculatedModel(m, "S7402");
        // Setting the Entity field back to aggregation 3 means the root on Revenue is no longer
        // reported; this helper is built from the business model id instead of its number.
        sql("update t_epbs_relationmodelentity set faggoprttype = '3' where fmodelid = ? and fnumber = 'Entity'", m);
        EpbsModelCacheHelper.invalidateModelKeyById(m);
        BizModelMemberServiceHelper helper = new BizModelMemberServiceHelper(m, saved("S7402").getLong("id"));
        assertNull(helper.isDynamicCalcMember(cell("Entity", "Revenue")));
        // The by-id lookup takes member ids: Cost (m+112) gives TXT, Revenue (m+111), which has no
        // data type set, gives DEFAULT, and a number string in place of an id counts as the
        // Account dimension missing.
        assertEquals(MemberDataTypeEnum.TXT, helper.getMemberDataTypeById(Collections.singletonMap("Account", m + 112)).getMemberDataTypeEnum());
        assertEquals(MemberDataTypeEnum.DEFAULT, helper.getMemberDataTypeById(Collections.singletonMap("Account", m + 111)).getMemberDataTypeEnum());
        try {
            helper.getMemberDataTypeById(Collections.singletonMap("Account", "Cost"));
            fail();
        } catch (KDBizException e) {
            assertEquals("缺少“Account”维度，请传所有设置了数据类型优先级的维度。", e.getMessage());
        }
    }

    private static List<String> keys(FormMetadata form) {
        return form.getItems().stream().map(ControlAp::getKey).collect(Collectors.toList());
    }

    @Test
    public void theGeneratedFormIsRebuiltAroundItsBaseDataControlsAndDeleted() {
        long m = 7403000L;
        model(m);
        domain(m, 0, 1, 2, 3);
        save(m, bizModel(m, "S7403", "2", "0"), null, 0, 1, 2, 3);
        long id = saved("S7403").getLong("id");
        // gen() makes form epbs_multi_<id> with one control per field in field order, the first a
        // base data control.
        new BizModelMetadataOp(m, id).gen();
        String number = "epbs_multi_" + id;
        FormMetadata form = MetadataDao.readFormMeta(number);
        assertEquals(Arrays.asList("Entity", "Account", "Year", "Period"), keys(form));
        assertTrue(form.getItems().get(0) instanceof BasedataFormAp);
        // A control "note" added and saved by hand is gone after the next gen(), which rebuilds
        // the items from the fields.
        ControlAp note = new ControlAp();
        note.setKey("note");
        form.getItems().add(note);
        MetadataDao.save(form, MetadataDao.readEntityMeta(number));
        new BizModelMetadataOp(m, id).gen();
        assertEquals(Arrays.asList("Entity", "Account", "Year", "Period"), keys(MetadataDao.readFormMeta(number)));
        // The metadata creator row links the business model id to the form number; delete()
        // removes it along with the form and its "_list" form.
        assertEquals(number, QueryServiceHelper.queryOne("epbs_metadatacreator", "formnumber", new QFilter("bizid", "=", id).toArray()).getString("formnumber"));
        BizModelMetadataOp.delete(Collections.singleton(id));
        assertFalse(MetadataDao.checkNumber(number));
        assertFalse(MetadataDao.checkNumber(number + "_list"));
        assertFalse(QueryServiceHelper.exists("epbs_metadatacreator", new QFilter("bizid", "=", id).toArray()));
    }
}
