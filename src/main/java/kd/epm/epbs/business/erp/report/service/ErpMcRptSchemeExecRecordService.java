/*
 * Stores and advances the execution records of report schemes in the "epbs_mc_rpt_execrecord"
 * entity. save creates a record in status "0", and query and get read rows back into beans through
 * parse. The updateStatus overloads write the status and a length-capped info message by id, then
 * copy the new status onto the bean. updateStatusToFail picks the failure status from the bean's
 * current status, so it depends on that status being kept in step. cancel and
 * syncIscIntegerationSuccess act on the record held in the scheme bean's detail.
 */
package kd.epm.epbs.business.erp.report.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsDBUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

public class ErpMcRptSchemeExecRecordService {

  /**
   * Each call returns a new instance; the class has no fields, so instances share no state.
   */
  public static ErpMcRptSchemeExecRecordService getInstance(){
    return new ErpMcRptSchemeExecRecordService();
  }

  private ErpMcRptSchemeExecRecordService(){

  }

  /**
   * Returns the first record with that id, or null when no row matches.
   */
  public McRptSchemeExecuteRecordBean get(Long batchId){
    List<McRptSchemeExecuteRecordBean> list = query(new QFilter("id", "=", batchId));
    return list.isEmpty() ? null : list.get(0);
  }

  public List<McRptSchemeExecuteRecordBean> query(QFilter qFilter){
    // Only these seven fields are selected, and parse reads every one of them.
    DynamicObjectCollection dys = QueryServiceHelper.query("epbs_mc_rpt_execrecord", "id,config,status,scheme_id,execid,totalcount,failcount", qFilter.toArray());
    return dys.stream().map(this::parse).collect(Collectors.toList());
  }

  private McRptSchemeExecuteRecordBean parse(DynamicObject dy) {
    McRptSchemeExecuteRecordBean bean = new McRptSchemeExecuteRecordBean();
    bean.setSchemeId(dy.getLong("scheme_id"));
    bean.setId(dy.getLong("id"));
    bean.setStatus(dy.getString("status"));
    bean.setConfig(dy.getString("config"));
    bean.setExecId(dy.getLong("execid"));
    bean.setFailCount(dy.getInt("failcount"));
    bean.setTotalCount(dy.getInt("totalcount"));
    return bean;
  }

  /**
   * Inside TXUtils.required, this deletes the record with detailBean's id and saves a new one with
   * detailBean's config, then points detailBean at the new id; detailBean's other fields,
   * including status, are left as they were.
   */
  public void deleteAndSave(McRptSchemeBean bean, McRptSchemeExecuteRecordBean detailBean){
    TXUtils.required(tx -> {
      MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_mc_rpt_execrecord");
      DeleteServiceHelper.delete(dataEntityType, new Object[]{detailBean.getId()});
      McRptSchemeExecuteRecordBean res = save(bean, detailBean.getConfig());
      detailBean.setId(res.getId());
    });
  }

  /**
   * The id comes from ID.genLongId, and status starts at "0"; execid, totalcount and failcount are
   * not set here, and the returned bean is parsed from this in-memory object.
   */
  public McRptSchemeExecuteRecordBean save(McRptSchemeBean bean, String config){
    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_mc_rpt_execrecord");
    dy.set("id", ID.genLongId());
    dy.set("scheme_id", bean.getId());
    dy.set("config", config);
    dy.set("status", "0");
    SaveServiceHelper.save(new DynamicObject[]{dy});
    return parse(dy);
  }

  public void updateStatus(McRptSchemeExecuteRecordBean bean, McSchemeRecordStatusEnum statusEnum, String msg){
    // The no-op consumer means only status and info are written.
    updateStatus(bean, statusEnum, msg, e -> {});
  }



  /**
   * Only the statuses NULL, SNAPSHOT_SUCCESS and INTEGRATION_SUCCESS map to a failure
   * (VALIDATE_FAIL, INTEGRATION_FAIL, NOTICE_FAIL). Any other status writes nothing, and the
   * bean's status must not be null.
   */
  public void updateStatusToFail(McRptSchemeExecuteRecordBean bean, String msg){
    McSchemeRecordStatusEnum status = null;
    if (bean.getStatus().equals(McSchemeRecordStatusEnum.NULL.getNumber()) ){
      status = McSchemeRecordStatusEnum.VALIDATE_FAIL;
    }else if (bean.getStatus().equals(McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber())){
      status = McSchemeRecordStatusEnum.INTEGRATION_FAIL;
    }else if (bean.getStatus().equals(McSchemeRecordStatusEnum.INTEGRATION_SUCCESS.getNumber())){
      status = McSchemeRecordStatusEnum.NOTICE_FAIL;
    }

    if (status != null){
      updateStatus(bean, status, msg, e -> {});
    }
  }

  public void updateStatus(McRptSchemeExecuteRecordBean bean, McSchemeRecordStatusEnum statusEnum, String msg, Consumer<Map<String, Object>> consumer){
    // An empty or null message is stored as a single space. A message longer than 2000 characters
    // keeps its first 1996 and gets "...", so a 2500-character message is stored as 1999
    // characters.
    if (StringUtils.isEmpty(msg)){
      msg = " ";
    }else if(msg.length()>2000){
      msg = msg.substring(0,1996)+"...";
    }
    Map<String, Object> params = new HashMap<>();
    params.put("status",statusEnum.getNumber());
    params.put("info", msg);
    // The consumer sees status and info already in the map, so it can add columns, as
    // updateStatusAndTotalCount does with totalcount, or overwrite these two.
    consumer.accept(params);
    EpbsDBUtils.updateWithUserTimeById(bean.getId(), params,"epbs_mc_rpt_execrecord");
    // The bean is changed only after the row is written, and updateStatusToFail later reads this
    // value.
    bean.setStatus(statusEnum.getNumber());
  }

  public void updateStatusAndTotalCount(McRptSchemeExecuteRecordBean bean, McSchemeRecordStatusEnum statusEnum, Integer totalCount){
    // A null message becomes " " in updateStatus.
    updateStatus(bean, statusEnum,null, e -> e.put("totalcount", totalCount));
  }

  /**
   * Rejects the config only when a record for the same model and biz model has an equal config and
   * a status other than ALL_RECEIVE or CANCEL, that is a run not yet finished.
   */
  public EpbsOperationResult check(McRptSchemeBean schemeBean, String config){
    QFBuilder qfBuilder = new QFBuilder();
    qfBuilder.and("scheme.model_id", "=", schemeBean.getModelId()).and("scheme.bizmodel_id", "=", schemeBean.getBizModelId());
    qfBuilder.and("status", "not in", Arrays.asList(
            McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber(),
            McSchemeRecordStatusEnum.CANCEL.getNumber()
    ));
    // Configs must be exactly equal as strings. Matching is limited to records whose scheme has
    // the same model_id and bizmodel_id.
    if (QueryServiceHelper.query("epbs_mc_rpt_execrecord", "config", qfBuilder.toArray()).stream()
            .anyMatch(e -> e.getString("config").equals(config))){
      return new EpbsOperationResult(false, ResManager.loadKDString("该报表已经存在正在执行的记录","ErpMcRptSchemeExecRecordService_1", "epm-epbs-business"));
    }
    return EpbsOperationResult.successOf(null);
  }




  public EpbsOperationResult cancel(McRptSchemeBean bean) {
    // The record is marked CANCEL first. Then the SPI service for the model's app type is looked
    // up and deletes the snapshot record.
    updateStatus(bean.getDetail(), McSchemeRecordStatusEnum.CANCEL, "");
    AppTypeEnum appTypeEnum = ModelCacheHelper.get(bean.getModelId()).getModel().getAppTypeEnum();
    AbstractMcRptSchemeExecuteService service = (AbstractMcRptSchemeExecuteService) SpiServiceFactory.getInstance(appTypeEnum, "McRptSchemeExecuteService");
    service.deleteSnapshotRecord(bean);
    return new EpbsOperationResult();
  }

  public EpbsOperationResult syncIscIntegerationSuccess(McRptSchemeBean bean) {
    // The record moves to WAIT_RECEIVE before the notice is sent. If the notice fails, it is
    // overwritten with NOTICE_FAIL and the API's message; either way a default result is returned.
    getInstance().updateStatus(bean.getDetail(), McSchemeRecordStatusEnum.WAIT_RECEIVE, "");
    CustomApiResult<Object> res = McRptSchemeWebApiService.sendRecNotice2Master(bean);
    if (!res.isStatus()){
      getInstance().updateStatus(bean.getDetail(), McSchemeRecordStatusEnum.NOTICE_FAIL, res.getMessage());
    }
    return new EpbsOperationResult();
  }

  public void update(McRptSchemeExecuteRecordBean detail, String field, Object value){
    // Loads only id and the named field, which must be a field of the entity, then sets the value
    // and saves it.
    DynamicObject dy = BusinessDataServiceHelper.loadSingle(detail.getId(), "epbs_mc_rpt_execrecord", "id," + field);
    dy.set(field, value);
    SaveServiceHelper.save(new DynamicObject[]{dy});
  }

}
