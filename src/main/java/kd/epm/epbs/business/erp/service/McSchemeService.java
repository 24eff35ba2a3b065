/*
 * Reads and writes distribution scheme documents. Lookups go through the ORM and turn rows into
 * scheme beans, or return flat rows with one row per target entry. Status and batch changes go
 * through direct SQL, while modify-flag, modify-time and dispatch-time changes load the document,
 * set fields and save it.
 */
package kd.epm.epbs.business.erp.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.enums.McSchemeStatusEnum;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.util.UserUtils;

/**
 * Stateless singleton shared by the record service and others.
 */
public class McSchemeService {

	private static final McSchemeService mcSchemeService = new McSchemeService();

	public static McSchemeService getInstance() {
		return mcSchemeService;
	}

	private McSchemeService() {

	}

	public McSchemeBean queryOne(long schemeId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "epbs_mc_disscheme");
		return new McSchemeBean(dynamicObject);
	}

	public List<McSchemeBean> queryList(List<Long> schemeIds) {
		return queryList(new QFilter("id", "in", schemeIds));
	}

	/**
	 * Loads the header and the target entry fields, and builds one bean per scheme from each
	 * loaded object.
	 */
	public List<McSchemeBean> queryList(QFilter qFilter) {
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("epbs_mc_disscheme",
				"id,number,name,model_id,bizmodel,apptype,batchId,entryentity.tenant_id,entryentity.tarModel,"
						+ "entryentity.tarModelNum,entryentity.tarModelName,entryentity.tarBizModel,"
						+ "entryentity.tarBizModelNum,entryentity.tarBizModelName,entryentity.remark",
				new QFilter[] { qFilter });
		return Arrays.stream(dynamicObjects).map(McSchemeBean::new).collect(Collectors.toList());
	}

	public DynamicObjectCollection queryTarList(QFilter qFilter) {
		// Aliases the entry fields, so the result has one flat row per target entry rather than
		// per scheme.
		return QueryServiceHelper.query("epbs_mc_disscheme",
				"entryentity.tenant as tenant_id,entryentity.tenant.name as tenantName,"
						+ "entryentity.tarModel as tarModel,entryentity.tarModelNum as tarModelNum,"
						+ "entryentity.tarModelName as tarModelName,entryentity.tarBizModel as tarBizModel,"
						+ "entryentity.tarBizModelNum as tarBizModelNum,"
						+ "entryentity.tarBizModelName as tarBizModelName,entryentity.remark as remark",
				new QFilter[] { qFilter });
	}

	public Set<Long> getAllTarModelIdSet(String appType) {
		QFilter[] qFilters = new QFilter("apptype", "=", appType).toArray();
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_mc_disscheme",
				"entryentity.tarmodel",
				qFilters);
		// Collecting into a set removes duplicates when several schemes of the app type target the
		// same model.
		return dynamicObjects.stream()
				.map(o -> o.getLong("entryentity.tarmodel"))
				.collect(Collectors.toSet());
	}

	public boolean exists(QFilter qFilter) {
		return QueryServiceHelper.exists("epbs_mc_disscheme", qFilter);
	}

	public void updateDisTimeAndBatchId(McSchemeBean mcSchemeBean) {
		// Loads only id, distime and batchid, sets the dispatch time to the server's current time
		// with the bean's batch id, and saves.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epbs_mc_disscheme",
				"id,distime,batchid",
				new QFilter("id", "=", mcSchemeBean.getId()).toArray());
		dynamicObject.set("distime", TimeServiceHelper.now());
		dynamicObject.set("batchid", mcSchemeBean.getBatchId());
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	public void updateIsModify(long schemeId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "epbs_mc_disscheme",
				"updatestatus,ismodify");
		dynamicObject.set("ismodify", Boolean.TRUE);
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	public void updateStatusAndBatchId(Long schemeId, Long batchId, McSchemeStatusEnum status) {
		// Values are in the order of the SQL placeholders: status code, batch id, then scheme id.
		Object[] params = new Object[] { status.getCode(), batchId, schemeId };
		// Direct SQL writes only these two columns; the modifier and modify time are not touched.
		DB.execute(AppDBRouteEnum.EPBS.getDbRoute(),
				"update t_epbs_mc_disscheme set fstatus = ?, fbatchid= ? where fid = ?", params);
	}

	public void updateStatus(Long schemeId, McSchemeStatusEnum status) {
		Object[] params = new Object[] { status.getCode(), schemeId };
		DB.execute(AppDBRouteEnum.EPBS.getDbRoute(),
				"update t_epbs_mc_disscheme set fstatus = ? where fid = ?" ,
				params);
	}

	public void updateModifyTime(Long schemeId) {
		// Only modifytime and modifier are loaded, and the save stamps the current time and the
		// current user.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "epbs_mc_disscheme",
				"modifytime,modifier");
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		dynamicObject.set("modifier", UserUtils.getUserId());
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}
}
