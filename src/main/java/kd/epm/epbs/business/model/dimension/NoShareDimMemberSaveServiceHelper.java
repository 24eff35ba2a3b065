/*
 * Saves dimension member records along with the base member records they point to through
 * "member_id". A member whose member_id is 0 gets a new base record with a generated id, and that
 * id is written back into the member. A nonzero member_id is looked up in one batch load, and the
 * base record it finds receives the member's name and, optionally, its shortname. The members are
 * saved first and the base records second. The caller's collection is cleared on return.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class NoShareDimMemberSaveServiceHelper {

    /**
     * Convenience overload that always copies shortname onto the base record.
     */
    public static void saveMembers(DimTypeBean dimTypeBean, Collection<DynamicObject> dynamicObjects) {
        saveMembers(dimTypeBean, dynamicObjects, true);
    }

    public static void saveMembers(DimTypeBean dimTypeBean,
                                   Collection<DynamicObject> dynamicObjects,
                                   boolean isUpShortName) {
        // A null collection returns before any save. An empty one skips the load and still reaches
        // the first save call, with an empty array.
        if (dynamicObjects == null) {
            return;
        }
        List<DynamicObject> baseMemberDys = new ArrayList<>(dynamicObjects.size());

        // Zero is left out because it marks a member that needs a new base record rather than a
        // lookup.
        Set<Long> baseIdSet = new HashSet<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            long baseMemberId = dynamicObject.getLong("member_id");
            if (baseMemberId != 0L) {
                baseIdSet.add(baseMemberId);
            }
        }


        Map<Long, DynamicObject> dbBaseMemberMap = null;

        if (!baseIdSet.isEmpty()) {
            // Duplicate ids keep the first loaded record. An id with no stored record is simply
            // absent from the map, so that member's base record is neither updated nor saved.
            dbBaseMemberMap = Arrays.stream(
                            BusinessDataServiceHelper.load(dimTypeBean.getBaseMemberModel(),
                                    "id,name,shortname",
                                    new QFilter("id", "in", baseIdSet).toArray()))
                    .collect(Collectors.toMap(
                            o -> o.getLong("id"),
                            o -> o,
                            (o1, o2) -> o1));
            baseIdSet.clear();
        }

        // Example: a member with member_id 0 gets a generated id G, and both the new base record's
        // "id" and the member's "member_id" become G before either save.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject baseMember = null;
            if (dynamicObject.getLong("member_id") == 0L) {
                baseMember = DynamicObjectUtils.newDynamicObject(dimTypeBean.getBaseMemberModel());
                long memberId = GlobalIdUtil.genGlobalLongId();
                baseMember.set("id", memberId);
                dynamicObject.set("member_id", memberId);
                baseMember.set("dimension", dynamicObject.get("dimension"));
                baseMember.set("number", dynamicObject.get("number"));
            } else if (dbBaseMemberMap != null) {
                baseMember = dbBaseMemberMap.get(dynamicObject.getLong("member_id"));
            }

            if (baseMember != null) {
                baseMember.set("name", dynamicObject.get("name"));
                if (isUpShortName) {
                    baseMember.set("shortname", dynamicObject.get("shortname"));
                }
                baseMemberDys.add(baseMember);
            }

        }

        // The member save comes first, and the collection is then emptied, so callers must not
        // reuse it expecting the original contents.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        dynamicObjects.clear();
        if (!baseMemberDys.isEmpty()) {

            SaveServiceHelper.save(baseMemberDys.toArray(new DynamicObject[0]));
        }
        baseMemberDys.clear();
    }
}
