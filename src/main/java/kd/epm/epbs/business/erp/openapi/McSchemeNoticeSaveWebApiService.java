/*
 * Receives notice calls and routes them by the type parameter to one of four handlers: saving new
 * notices, updating one notice's status, updating the status of scheme records that match listed
 * targets, and returning a stored notice. Each handler reads its own keys from the custom map,
 * checks the values it needs and delegates persistence to McSchemeNoticeService or
 * McSchemeRecordService. Rejections come back as a CustomApiResult failure with code 300 or 001.
 */
package kd.epm.epbs.business.erp.openapi;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.business.erp.service.McSchemeRecordService;
import kd.epm.epbs.business.model.openapi.AbstractCommonWebApiService;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 下发通知，增加、更新
 */
public class McSchemeNoticeSaveWebApiService extends AbstractCommonWebApiService {
    public static final String ADD_TYPE = "1";
    public static final String UPDATE_TYPE = "2";
    public static final String UPDATE_MASTER_TYPE = "3";
    public static final String CHECK_TYPE = "4";
    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        Map<String, Object> map = params.getCustomMap();
        // Type codes are compared as strings, so a caller must send "1" to "4" as text; a numeric
        // value matches none and gets the unknown-type failure.
        if (ADD_TYPE.equals(map.get("type"))){
            return add(map);
        }else if(UPDATE_TYPE.equals(map.get("type"))){
            return updateStatus(map);
        }else if(UPDATE_MASTER_TYPE.equals(map.get("type"))){
            return updateMasterRecordStatus(map);
        }else if(CHECK_TYPE.equals(map.get("type"))){
            return checkStatusByMaster(map);
        }
        return CustomApiResult.fail("300", "type is unkown");
    }

    /**
     * 3
     * 同步更新目标对应的记录状态
     *
     * @param map 参数
     * @return 更新结果
     */
    private CustomApiResult<Object> updateMasterRecordStatus(Map<String, Object> map) {
        Long schemeId = IDUtils.toLong(map.get("schemeId"));
        Long batchId = IDUtils.toLong(map.get("batchId"));
        String msg = (String) map.get("msg");
        String status = (String) map.get("status");
        String tardata = IDUtils.toString(map.get("tardata"));

        QFilter qf = new QFilter("scheme", QCP.equals, schemeId).and("batchid", QCP.equals, batchId);
        // Each pair becomes a tarmodel-and-tarbizmodel condition and all pairs are OR-ed, e.g.
        // "101_201,102_202" matches (101, 201) or (102, 202), inside the scheme and batch filter.
        QFilter qFilter = QFBuilder.iterator2AllOr(Arrays.stream(tardata.split(",")).collect(Collectors.toList()), e -> {
            String[] split = e.split("_");
            return new QFilter("tarmodel", QCP.equals, LongUtil.toLong(split[0]))
                    .and("tarbizmodel", QCP.equals, LongUtil.toLong(split[1]));
        });
        qf.and(qFilter);

        // Only record ids are fetched; the status code is mapped to a record status and applied
        // with the message to all matched records in one call.
        DynamicObjectCollection dyns = QueryServiceHelper.query("epbs_mc_scheme_record", "id", qf.toArray());
        List<Long> ids = dyns.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        McSchemeRecordService.getInstance().updateStatus(ids, McSchemeRecordStatusEnum.getStatus(status), msg);
        return CustomApiResult.success(null);
    }


    /**
     * 2
     * 更新通知状态
     *
     * @param map 参数
     * @return 更新状态结果
     */
    protected CustomApiResult updateStatus(Map<String, Object> map) {
        Long schemeId = IDUtils.toLong(map.get("schemeId"));
        Long batchId = IDUtils.toLong(map.get("batchId"));
        String tenantInfo = IDUtils.toString(map.get("tenantInfo"));
        String status = IDUtils.toString(map.get("status"));

        Long tarModelId = IDUtils.toLong(map.get("tarModelId"));
        Long tarBizModelId = IDUtils.toLong(map.get("tarBizModelId"));

        // All five values must be present, otherwise the call fails with code 300 before the
        // notice is touched.
        if (IDUtils.isNull(schemeId) || IDUtils.isNull(batchId) || IDUtils.isNull(tarModelId) || IDUtils.isNull(tarBizModelId) || StringUtils.isEmpty(tenantInfo)) {
            return CustomApiResult.fail("300", "schemeId or batchId or tenantInfo is null");
        }
        // The status code is mapped through McSchemeNoticeStatusEnum, then the single notice
        // identified by scheme, batch, target pair and tenant info is updated.
        McSchemeNoticeService.getInstance().updateSingleStatus(schemeId, batchId, tarModelId, tarBizModelId, tenantInfo, McSchemeNoticeStatusEnum.getByCode(status));
        return CustomApiResult.success(null);
    }

    /**
     * 4 查询目标通知
     *
     * @param map 参数
     * @return 下发通知
     */
    protected CustomApiResult checkStatusByMaster(Map<String, Object> map) {
        Long schemeId = IDUtils.toLong(map.get("schemeId"));
        Long batchId = IDUtils.toLong(map.get("batchId"));
        String tenantInfo = IDUtils.toString(map.get("tenantInfo"));
        Long tarModelId = IDUtils.toLong(map.get("tarModelId"));
        Long tarBizModelId = IDUtils.toLong(map.get("tarBizModelId"));

        // The same five values are required here as for a status update, with the same code 300
        // failure.
        if (IDUtils.isNull(schemeId) || IDUtils.isNull(batchId) || IDUtils.isNull(tarModelId) || IDUtils.isNull(tarBizModelId) || StringUtils.isEmpty(tenantInfo)) {
            return CustomApiResult.fail("300", "schemeId or batchId or tenantInfo is null");
        }
        // A notice matches only when scheme, batch, target business model, target model and tenant
        // info all agree.
        List<McSchemeNoticeBean> mcSchemeNoticeBeans = McSchemeNoticeService.getInstance()
                .queryList(new QFilter("scheme", "=", schemeId).and("batchid", "=", batchId)
                        .and("tarbizmodel","=",tarBizModelId).and("tarmodel", "=", tarModelId).and("tenantinfo", "=", tenantInfo), -1);

        if(CollectionUtils.isNotEmpty(mcSchemeNoticeBeans)){
            // Only the first matching notice is returned, as a JSON string; no match gives failure
            // code 001.
            return CustomApiResult.success(JSONUtils.toString(mcSchemeNoticeBeans.get(0)));
        }
        return CustomApiResult.fail("001", "notice is not exist.");
    }

    protected CustomApiResult add(Map<String, Object> map) {
        String noticeListstr = (String) map.get("noticeList");
        if (StringUtils.isEmpty(noticeListstr)) {
            return CustomApiResult.fail("300","noticeList is empty");
        }
        // The notice list arrives as a JSON string and is parsed into beans before any permission
        // check.
        List<McSchemeNoticeBean> noticeList = (List<McSchemeNoticeBean>) JSONUtils.parse(noticeListstr, new TypeReference<List<McSchemeNoticeBean>>() {
        });
        // Permission is checked once per distinct target model against that model's source app,
        // and all checks run before saveNewList is called.
        for (long tarModelId : noticeList.stream().map(McSchemeNoticeBean::getTarModelId).distinct().collect(Collectors.toList())) {
            ModelCache modelCache = ModelCacheHelper.get(tarModelId);
            EpbsFuncPermHelper.check(tarModelId,modelCache.getModel().getSrcAppNum(),null,null);
        }
        return McSchemeNoticeService.getInstance().saveNewList(noticeList);
    }
}
