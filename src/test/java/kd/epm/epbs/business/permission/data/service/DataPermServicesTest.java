/*
 * Asserts which dimension members and which business records each DataPermTypeEnum value yields
 * for grants written by the fixture. It also covers how a model admin is treated, and how
 * RelationalModelPermService turns stored filter and field-list rows into a RefModelPermBean.
 * DimPermService answers both the member queries and check, and BizDataPermService answers the
 * record queries. Both return plain collections, which the tests wrap in HashSets so that order
 * does not matter. ThreadCache is cleared before each test so results cached in one test are not
 * read back in another.
 */
package kd.epm.epbs.business.permission.data.service;

import static kd.epm.epbs.business.permission.PermFixture.grant;
import static kd.epm.epbs.business.permission.PermFixture.model;
import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.permission.EmrRefModelPermHandler;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class DataPermServicesTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    /**
     * With no ids it asks for every permitted member of the Entity dimension, and with ids it
     * narrows the answer to those ids. The two paths call different service methods.
     */
    private static Collection<Long> members(long m, DataPermTypeEnum type, Long... ids) {
        BizPermContext ctx = new BizPermContext(m, "Entity", type);
        return new HashSet<>(ids.length == 0 ? DimPermService.INSTANCE.getAllMembIds(ctx, "Entity")
                : DimPermService.INSTANCE.getMembIds(ctx, "Entity", Arrays.asList(ids)));
    }

    private static Collection<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void dimensionMembersFollowTheReadAndWriteGrants() {
        long m = 771000L;
        model(m);
        // The expectations below show that this grant on m + 11 also covers m + 12, while the next
        // grant gives m + 13 read access only; m + 10 and m + 14 get nothing.
        grant(m, m + 20, 1, m + 11, 50);
        grant(m, m + 20, 2, m + 13, 10);
        assertEquals(set(m + 11, m + 12), members(m, DataPermTypeEnum.WRITE));
        // READ_WRITE is the union of the write and read-only members: m + 11, m + 12 and m + 13.
        assertEquals(set(m + 11, m + 12, m + 13), members(m, DataPermTypeEnum.READ_WRITE));
        assertEquals(set(m + 13), members(m, DataPermTypeEnum.ONLY_READ));
        // Narrowed to the given ids: m + 11 drops because it is writable, m + 14 drops because it
        // has no grant, and m + 13 remains.
        assertEquals(set(m + 13), members(m, DataPermTypeEnum.ONLY_READ, m + 11, m + 13, m + 14));
        // READ_NO means every member without write access: m + 10, m + 13 and m + 14.
        assertEquals(set(m + 10, m + 13, m + 14), members(m, DataPermTypeEnum.READ_NO));
        // NO keeps only members with neither read nor write access, which among these three is m +
        // 14.
        assertEquals(set(m + 14), members(m, DataPermTypeEnum.NO, m + 11, m + 13, m + 14));
        BizPermContext ctx = new BizPermContext(m, "Entity", DataPermTypeEnum.READ_WRITE);
        // With READ_WRITE, check accepts the read-only member and rejects the ungranted one.
        assertTrue(DimPermService.INSTANCE.check(ctx, "Entity", m + 13));
        assertFalse(DimPermService.INSTANCE.check(ctx, "Entity", m + 14));
    }

    @Test
    public void businessRecordsFollowTheGrantsAndExceptions() {
        long m = 772000L;
        model(m);
        // Records 1 to 3 get values 1, 2 and 1, and record 3 also gets value 4; the expected table
        // shows that the value 4 grant pushes record 3 out of every readable result.
        grant(m, m + 21, 1, 1L, 10);
        grant(m, m + 21, 2, 2L, 10);
        grant(m, m + 21, 1, 3L, 10);
        grant(m, m + 21, 4, 3L, 10);
        kd.epm.epbs.business.permission.PermFixture.authSet(m, 0L, "2", m + 23, "epbs_structofentity");
        grant(m, m + 23, 1, m + 11, 10);
        List<Long> records = Arrays.asList(1L, 2L, 3L, 4L);
        // Worked through: WRITE gives {1}, READ_WRITE gives {1, 2}, ONLY_READ gives {2}, READ_NO
        // gives {2, 3, 4} and NO gives {3, 4}; record 4 has no grant at all.
        Object[][] expected = {{DataPermTypeEnum.WRITE, set(1L)}, {DataPermTypeEnum.READ_WRITE, set(1L, 2L)},
                {DataPermTypeEnum.ONLY_READ, set(2L)}, {DataPermTypeEnum.READ_NO, set(2L, 3L, 4L)}, {DataPermTypeEnum.NO, set(3L, 4L)}};
        for (Object[] e : expected) {
            BizPermContext ctx = new BizPermContext(m, "bill", (DataPermTypeEnum) e[0]);
            assertEquals(e[0].toString(), e[1], new HashSet<>(BizDataPermService.INSTANCE.getBizRecords(ctx, records)));
        }
        // With a null permission type, getRecords classifies every record, and the map text fixes
        // the order and the names of the classes.
        assertEquals("{1=WRITE, 2=READ, 3=NOT_PERM, 4=NOT_PERM}",
                BizDataPermService.INSTANCE.getRecords(new BizPermContext(m, "bill", null), records).getData().toString());
        // with no records given, all the entity's records outside the write grants
        Collection<Long> readNo = BizDataPermService.INSTANCE.getBizRecords(new BizPermContext(m, "epbs_structofentity", DataPermTypeEnum.READ_NO), null);
        // Only these members are checked, so other rows of the entity cannot fail the test; m + 11
        // has write access and must be absent. The message prints the actual set on failure.
        assertTrue(String.valueOf(readNo), readNo.containsAll(set(m + 10, m + 12, m + 13, m + 14)) && !readNo.contains(m + 11));
    }

    @Test
    public void aModelAdminHasNoReadOnlyRecordsOrMembers() {
        long m = 772500L;
        model(m);
        grant(m, m + 21, 2, 2L, 10);
        // User 1 becomes admin of model m, which the assertions expect to override the read-only
        // grant on record 2.
        kd.epm.epbs.business.permission.model.ModelPermHelper.createOrAppendModelAdmin(m, 1L, "epbs", ",epbs,");
        List<Long> records = Arrays.asList(1L, 2L);
        // The admin gets write access to both records, even record 1, which has no grant.
        assertEquals(set(1L, 2L), new HashSet<>(BizDataPermService.INSTANCE.getBizRecords(new BizPermContext(m, "bill", DataPermTypeEnum.WRITE), records)));
        // An admin has no read-only records, because everything is writable.
        assertTrue(BizDataPermService.INSTANCE.getBizRecords(new BizPermContext(m, "bill", DataPermTypeEnum.ONLY_READ), records).isEmpty());
        grant(m, m + 20, 2, m + 13, 10);
        BizPermContext ctx = new BizPermContext(m, "Entity", DataPermTypeEnum.ONLY_READ);
        // The same holds for members: the read grant on m + 13 does not make it read-only for an
        // admin, so both the id list and the number list are empty.
        assertTrue(DimPermService.INSTANCE.getAllMembIds(ctx, "Entity").isEmpty());
        assertTrue(DimPermService.INSTANCE.getAllMembNums(ctx, "Entity").isEmpty());
    }

    @Test
    public void referencedModelGetsTheRoleFilterAndHiddenFields() {
        long m = 773000L;
        model(m);
        long ref = m + 90;
        // Two auth sets of type "4" under model m point at the referenced models ref and ref + 5;
        // only ref receives a tree row and a grant below.
        kd.epm.epbs.business.permission.PermFixture.authSet(m, 5L, "4", ref, "M" + ref);
        kd.epm.epbs.business.permission.PermFixture.authSet(m, 5L, "4", ref + 5, "M" + (ref + 5));
        sql("insert into t_epbs_datapermtree(fid, fmodel, froleid, fparentid, ftype) values (?, ?, ?, 0, '1')", m + 91, ref, m + 5);
        sql("insert into t_epbs_dataperm_assign(fid, fgroupsetid, fpermtreeid, fpermval, fdseq) values (?, ?, ?, 1, 0)", m + 92, ref, m + 91);
        // The grant carries two text entries: one whose type is qfilter, holding the filter text,
        // and one whose type is fields, holding the hidden field list.
        sql("insert into t_epbs_dataperm_assign_textentryentity(fentryid, fid, fseq, fconfig, fdatatype) values (?, ?, 0, 'amount > 0', 'qfilter'), (?, ?, 1, 'price', 'fields')",
                m + 93, m + 92, m + 94, m + 92);
        RelationalModelPermService<String> service = new RelationalModelPermService<>(new EmrRefModelPermHandler());
        RefModelPermBean<String> bean = service.get(new BizPermContext(m, "Entity", DataPermTypeEnum.READ_WRITE), ref);
        assertTrue(bean.isHasQf());
        // The filter is rebuilt from the stored text, so its string form matches the stored
        // config.
        assertEquals("amount > 0", bean.getQFilter().toString());
        assertEquals("price", bean.getHiddenFields());
        // A model with no auth set under m yields a bean whose filter is null.
        assertNull(service.get(new BizPermContext(m, "Entity", DataPermTypeEnum.READ_WRITE), m + 99).getQFilter());
        // a second model with no grant takes nothing over from the first
        RefModelPermBean<String> other = service.get(new BizPermContext(m, "Entity", DataPermTypeEnum.READ_WRITE), Arrays.asList(ref, ref + 5)).get(ref + 5);
        // A referenced model with an auth set but no grant gets a filter that matches nothing, not
        // the filter of ref.
        assertEquals("1 != 1", other.getQFilter().toString());
        assertNull(other.getHiddenFields());
    }
}
