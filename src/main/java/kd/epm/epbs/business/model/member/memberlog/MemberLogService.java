/*
 * Writes member operation log rows for one model and dimension through a single shared instance.
 * saveMemberLogs reads model-level values once from the model cache: source app number, shown
 * model number and dimension. It then stamps every row with the same current time and user name.
 * The bean list is handed to BatchProcessHelper.batchConsume with a chunk size of 5000. Each chunk
 * it passes in becomes a list of epbs_member_log objects that is written with one LogORM insert.
 * Per-operation fields come from the op bean, and per-member fields from each log bean.
 */
package kd.epm.epbs.business.model.member.memberlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogBean;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogOpBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.UserUtils;

public class MemberLogService {

    /**
     * Eagerly created and reachable only through getInstance, because the constructor is private.
     */
    private static final MemberLogService memberLogService = new MemberLogService();

    public static MemberLogService getInstance() {
        return memberLogService;
    }

    private MemberLogService() {
    }

    public void saveMemberLogs(MemberLogOpBean memberLogOpBean, List<MemberLogBean> memberLog) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(memberLogOpBean.getModelId());
        String srcAppNum = ((ModelBean) modelCache.getModel()).getSrcAppNum();
        String modelNumber = ((ModelBean) modelCache.getModel()).getShowNumber();
        DimensionBean dimension = modelCache.getDimensionById(memberLogOpBean.getDimensionId());
        // Taken once before batching, so every row of one call carries an identical operation date
        // even if insertion spans several chunks.
        Date now = TimeServiceHelper.now();
        String userName = UserUtils.getUserName();
        //批处理
        BatchProcessHelper.batchConsume(memberLog, 5000, e -> {
            List<DynamicObject> dynamicObjectList = new ArrayList<>(e.size());
            for (MemberLogBean memberLogBean : e) {
                DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject("epbs_member_log");

                dynamicObject.set("appNumber", srcAppNum);
                dynamicObject.set("modelNumber", modelNumber);
                dynamicObject.set("dimNumber", dimension.getNumber());
                dynamicObject.set("viewNumber", memberLogBean.getViewNumber());
                dynamicObject.set("memberNumber", memberLogBean.getMemberNumber());
                dynamicObject.set("ip", memberLogOpBean.getIp());
                dynamicObject.set("username", userName);
                // The operation name is the description of the enum's multilingual bridge; names
                // longer than 50 characters keep only their first 50.
                String opName = memberLogOpBean.getOptType().getName().getDescription();
                dynamicObject.set("opname", (opName.length() > 50) ? opName.substring(0, 50) : opName);

                // A null description throws NullPointerException on length(). A 230-character
                // description is stored as its first 200 characters.
                String opDesc = memberLogBean.getOpDesc();
                dynamicObject.set("opdesc", (opDesc.length() > 200) ? opDesc.substring(0, 200) : opDesc);

                dynamicObject.set("opdate", now);

                dynamicObjectList.add(dynamicObject);
            }
            // Rows are inserted chunk by chunk, so an insert that fails mid-way leaves the rows of
            // earlier chunks already written.
            LogORM.create().insert(dynamicObjectList);
        });
    }


}
