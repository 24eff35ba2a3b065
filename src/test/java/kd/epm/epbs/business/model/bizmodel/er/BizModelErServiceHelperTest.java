/*
 * Tests the checks made before a business model field changes. checkHasRefCommon looks for cube
 * data on the model before it asks the rules held in the static
 * BizModelErRefHelper.dimDeleteruleList. checkErBaseDataMemberRepeat reports base-data members
 * that are set on more than one row.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.epm.epbs.business.model.bizmodel.BizModelFixture;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** A field's data and references before it changes, and base-data members set twice. */
public class BizModelErServiceHelperTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    @Test
    public void dataComesBeforeTheReferencesOfTheApplication() {
        long m = 7406000L;
        long id = BizModelFixture.enabled(m, "S7406");
        BizModelBean bean = EpbsModelCacheHelper.get(m).getBizModelById(id);
        long field = bean.getBizModelDim("Account").getId();
        // A rule that reports a reference for the Account field only, under the authority-setting
        // type.
        IBizModelErMemberRef template = new IBizModelErMemberRef() {
            @Override
            public Boolean check(long modelId, long bizModelId, long fieldId, boolean checkRangeRef) {
                return fieldId == field;
            }

            @Override
            public RefBizTypeEnum getRefBizType() {
                return RefBizTypeEnum.AUTH_SET;
            }
        };
        ModelErRefResponse free = BizModelErServiceHelper.checkHasRefCommon(field, bean);
        assertFalse(free.getErrorFlag() || free.getHasRef());
        // The rule list is static and shared, so the finally block removes the rule again to keep
        // other tests unaffected.
        BizModelErRefHelper.dimDeleteruleList.add(template);
        try {
            ModelErRefResponse referenced = BizModelErServiceHelper.checkHasRefCommon(field, bean);
            assertTrue(referenced.getErrorFlag() && referenced.getHasRef());
            // The type name comes from the rule's RefBizTypeEnum.
            assertEquals("权限设置", referenced.getRefTypeName());
            // After a cell is written, the data is reported and the rule's reference is not, so
            // data is checked before the rules.
            BizModelFixture.writeCell(m, id);
            ModelErRefResponse withData = BizModelErServiceHelper.checkHasRefCommon(field, bean);
            assertTrue(withData.getErrorFlag() && withData.getHasData());
            assertFalse(withData.getHasRef());
        } finally {
            BizModelErRefHelper.dimDeleteruleList.remove(template);
        }
    }

    /**
     * Builds an entry collection with one basedataval string per row, in the given order.
     */
    private static DynamicObjectCollection rows(String... values) {
        DynamicObjectType type = new DynamicObjectType("entryentity");
        type.registerSimpleProperty("basedataval", String.class);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (String value : values) {
            rows.addNew().set("basedataval", value);
        }
        return rows;
    }

    @Test
    public void eachMemberSetTwiceIsReportedOnceWithItsRows() {
        // E01 sits on rows 1, 3 and 7 and E02 on rows 2 and 6, counting from 1. Each group is
        // listed once, in order of first appearance, and the empty and blank values are skipped.
        BizModelErServiceResult result = BizModelErServiceHelper.checkErBaseDataMemberRepeat(rows("E01", "E02", "E01", "", " ", "E02", "E01"));
        assertTrue(result.isHasDuplicates());
        assertEquals("第1行、第3行、第7行，第2行、第6行设置的成员重复，请重新设置。", result.getErrorMessage().toString());
        // The two empty values do not form a duplicate.
        assertFalse(BizModelErServiceHelper.checkErBaseDataMemberRepeat(rows("E01", "", "")).isHasDuplicates());
    }
}
