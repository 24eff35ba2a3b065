/*
 * Tests MemberAddNewValidUtil.check, which throws KDBizException with a message when the chosen
 * parent can't take a new child: a missing target, the dimension's none member, a disabled member
 * or a shared member. The root passes. refused fails the test if no exception is thrown and
 * otherwise compares the message.
 */
package kd.epm.epbs.business.model.view.valid;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class MemberAddNewValidUtilTest {

    private static void refused(Runnable check, String message) {
        try {
            check.run();
            fail(message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void parentsThatMayNotTakeChildrenAreRefused() {
        long m = 9610120000L;
        MemberFixture f = new MemberFixture(m);
        f.member(m + 11, "A", f.rootId, 2, "D" + m + "!A", true);
        f.member(m + 12, "B", f.rootId, 2, "D" + m + "!B", true);
        f.member(m + 13, "NONE", f.rootId, 2, "D" + m + "!NONE", true);
        // B is disabled directly in the table.
        sql("update t_epbs_structofcustom set fenable = '0' where fid = ?", m + 12);
        // A becomes a share of the root: freftype 1 with frefmember pointing at the root.
        sql("update t_epbs_structofcustom set freftype = '1', frefmember = ? where fid = ?", f.rootId, m + 11);
        // NONE is named as the dimension's none member.
        sql("update t_epbs_dimension set fnonemember = 'NONE' where fid = ?", f.dimId);
        // Cleared so the caches below are built from the rows as changed by the SQL above.
        ThreadCache.clear();
        EpbsModelCache cache = EpbsModelCacheHelper.get(m);
        // With null where the target belongs, the check reports that the target member doesn't
        // exist or was deleted.
        refused(() -> MemberAddNewValidUtil.check(cache, null, true), "所选的目标成员不存在或者已经被删除，请重新选择。");
        refused(() -> MemberAddNewValidUtil.check(cache, EpbsMemberCacheHelper.get(m, f.dimId), m + 13, true), "“不区分成员”不允许新增下级。");
        refused(() -> MemberAddNewValidUtil.check(cache, EpbsMemberCacheHelper.get(m, f.dimId), m + 12, true), "禁用的成员不允许新增下级成员。");
        refused(() -> MemberAddNewValidUtil.check(cache, EpbsMemberCacheHelper.get(m, f.dimId), m + 11, true), "共享成员不允许新增下级。");
        // The root passes, so no exception is thrown.
        MemberAddNewValidUtil.check(cache, EpbsMemberCacheHelper.get(m, f.dimId), f.rootId, true);
    }
}
