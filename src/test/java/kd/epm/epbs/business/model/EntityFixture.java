package kd.epm.epbs.business.model;

import static kd.epm.epbs.business.model.MemberFixture.sql;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;

/**
 * Input of the consolidation and internal-company tests: model m (app epbs) with the dimension
 * types Entity (m+1), From (m+2), Route (m+3), InternalCompany (m+4); the Entity dimension
 * "Entity" saved through DimensionServiceHelper, its default view group switched to
 * consolidation, and in its view the root Entity (left by the view's save) over E1 (m+11) and E2
 * (m+12), base members id + 100.
 */
public final class EntityFixture {

    public final long model;
    public final long dimId;
    public final long viewId;
    public final long viewGpId;

    public EntityFixture(long m) {
        ThreadCache.clear();
        model = m;
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum, fappnums, fcreatorid) values (?, ?, ?, 'epbs', ',epbs,', 1)", m, "M" + m, "M" + m);
        String[][] types = {{"Entity", "1", "entity", "entity"}, {"From", "10", "from", "from"}, {"Route", "9", "route", "entity"},
                {"InternalCompany", "11", "internalcompany", "internalcompany"}};
        for (int i = 0; i < types.length; i++) {
            sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fstatus, fmembertreemodel, fbasemembermodel) values (?, ?, ?, 'epbs', '1', ?, ?)",
                    m + 1 + i, types[i][0], types[i][1], "epbs_structof" + types[i][2], "epbs_memberof" + types[i][3]);
        }
        JSONObject ids = DimensionServiceHelper.saveData(dimension("Entity", "E", 1));
        dimId = ids.getLongValue("dimId");
        viewId = ids.getLongValue("viewId");
        viewGpId = QueryServiceHelper.queryOne("epbs_struct_view", "parent", new QFilter("id", "=", viewId).toArray()).getLong("parent");
        sql("update t_epbs_struct_view set fisconsolidation = true where fid = ?", viewGpId);
        long root = QueryServiceHelper.queryOne("epbs_structofentity", "id", new QFilter("view", "=", viewId).and("level", "=", 1).toArray()).getLong("id");
        member("entity", m + 11, "E1", root, 2, "Entity!E1", viewId, viewGpId, dimId);
        member("entity", m + 12, "E2", root, 2, "Entity!E2", viewId, viewGpId, dimId);
        ThreadCache.clear();
    }

    /** A new dimension of the model of dimension type model + typeOffset. */
    public DynamicObject dimension(String number, String shortNumber, int typeOffset) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
        dimension.set("number", number);
        dimension.set("name", number);
        dimension.set("shortnumber", shortNumber);
        dimension.set("model", model);
        dimension.set("dtypeid", model + typeOffset);
        return dimension;
    }

    /** A member of epbs_structof + kind and its base member (id + 100, in the base table named by the kind). */
    public void member(String kind, long id, String number, long parentId, int level, String longNumber, long view, long viewGp, long dimension) {
        String base = "route".equals(kind) ? "entity" : kind;
        sql("insert into t_epbs_memberof" + base + "(fid, fnumber, fname, fmodelid, fdimensionid, fenable, fsourcetype) values (?, ?, ?, ?, ?, '1', '3')",
                id + 100, number, number, model, dimension);
        sql("insert into t_epbs_structof" + kind + "(fid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fenable, fstoragetype, faggoprt, freftype, "
                        + "fmodelid, fdimensionid, fparentid, fviewid, fviewgpid, fmemberid, fsourcetype) values (?, ?, ?, ?, ?, ?, ?, '1', '3', '1', '0', ?, ?, ?, ?, ?, ?, '3')",
                id, number, number, longNumber, level, (int) (id % 10), level > 1, model, dimension, parentId, view, viewGp, id + 100);
    }
}
