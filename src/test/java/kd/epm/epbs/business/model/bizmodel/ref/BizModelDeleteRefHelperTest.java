/*
 * Checks that an enabled business model without cube data is not referenced for deletion, and that
 * it becomes referenced once data is written.
 */
package kd.epm.epbs.business.model.bizmodel.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.model.bizmodel.BizModelFixture;

/** A business model that holds data is referenced by its cube data. */
public class BizModelDeleteRefHelperTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    @Test
    public void aBusinessModelWithDataMayNotBeDeleted() {
        long m = 7404000L;
        long id = BizModelFixture.enabled(m, "S7404");
        assertFalse(BizModelDeleteRefHelper.getInstance(id, m).hasRef().isHasRef());
        BizModelFixture.writeCell(m, id);
        // After the fixture writes a cell, the check reports a reference whose message gives the
        // model's number and name and the multidimensional-data referrer.
        BizModelRefResult ref = BizModelDeleteRefHelper.getInstance(id, m).hasRef();
        assertTrue(ref.isHasRef());
        assertEquals("模型“S7404 Model S7404”被“多维数据“业务模型已存在数据””引用，", ref.getMsg());
    }
}
