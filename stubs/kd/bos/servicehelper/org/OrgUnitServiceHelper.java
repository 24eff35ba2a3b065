// Stand-in for the platform's organization service: the organization tree of a view is kept in
// bos_org_structure (view, org, parent) on the one H2 database.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.db.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** The organizations below the given ones in the view, all levels down, the given ones first when included. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        Set<Long> seen = new LinkedHashSet<>(orgIds);
        while (!level.isEmpty()) {
            QFilter[] filters = {new QFilter("view", "=", viewId), new QFilter("parent", "in", level)};
            level = new ArrayList<>();
            for (DynamicObject row : Orm.query("bos_org_structure", "org", filters, null, -1)) {
                long org = row.getLong("org");
                if (seen.add(org)) {
                    level.add(org);
                    result.add(org);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
