/*
 * Keeps distribution records for a scheme: one head row per target tenant and model, plus one
 * entry row per scheme detail under each head, and it moves their status as work progresses.
 * createAndSaveHead assigns ids to the head beans and saves them first, then addRecordDetails
 * writes the entries keyed by those ids. Receipt and cancel calls from a child tenant update the
 * entry op-status first and then derive the head status from it. getSchemeStatusByRecordStatus
 * folds the set of head statuses into one scheme status. Bulk status changes use parameterised SQL
 * on the EPBS route rather than ORM saves.
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeRecordBean;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordOpStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeStatusEnum;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Singleton holding no state of its own; every method works straight against the database.
 */
public class McSchemeRecordService {
	private static final McSchemeRecordService mcSchemeRecordService = new McSchemeRecordService();

	public static McSchemeRecordService getInstance() {
		return mcSchemeRecordService;
	}

	private McSchemeRecordService() {
	}

	/**
	 * The beans are changed in place: each gets a fresh global id and the NULL status.
	 * addRecordDetails later reads these ids as the entry parent key, so the heads must be saved
	 * before it runs.
	 */
	public void createAndSaveHead(McSchemeBean mcSchemeBean, List<McSchemeRecordBean> list) {

		List<DynamicObject> saveList = new ArrayList<>(list.size());
		for (McSchemeRecordBean mcSchemeRecordBean : list) {
			DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject("epbs_mc_scheme_record");

			mcSchemeRecordBean.setId(GlobalIdUtil.genGlobalLongId());
			mcSchemeRecordBean.setStatus(McSchemeRecordStatusEnum.NULL.getNumber());
			dynamicObject.set("id", mcSchemeRecordBean.getId());
			dynamicObject.set("scheme", mcSchemeRecordBean.getSchemeId());
			dynamicObject.set("tenant", mcSchemeRecordBean.getTenantId());
			dynamicObject.set("tarmodel", mcSchemeRecordBean.getTarModelId());
			dynamicObject.set("tarmodelnum", mcSchemeRecordBean.getTarModelNum());
			dynamicObject.set("tarmodelname", mcSchemeRecordBean.getTarModelName());
			dynamicObject.set("tarbizmodel", mcSchemeRecordBean.getTarBizModelId());
			dynamicObject.set("tarbizmodelnum", mcSchemeRecordBean.getTarBizModelNum());
			dynamicObject.set("tarbizmodelname", mcSchemeRecordBean.getTarBizModelName());
			dynamicObject.set("status", mcSchemeRecordBean.getStatus());
			dynamicObject.set("batchid", mcSchemeRecordBean.getBatchId());
			saveList.add(dynamicObject);
		}
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

		addRecordDetails(mcSchemeBean, list);
	}

	public void upStatusByCtsyTenantId(long batchId, long ctsyTenantId, McSchemeRecordStatusEnum statusEnum,
			String msg) {
		QFilter qFilter = new QFilter("batchid", "=", batchId)
				.and("tenant", "=", ctsyTenantId);
		updateStatus(qFilter, statusEnum, msg);
	}

	public void upStatusById(long id, McSchemeRecordStatusEnum statusEnum, String msg) {
		QFilter qFilter = new QFilter("id", "=", id);
		// Loads through the ORM rather than raw SQL. The msg here is stored as given, without the
		// 2000-character cut that getMsg applies in the SQL path.
		DynamicObject[] load = BusinessDataServiceHelper.load("epbs_mc_scheme_record", "status,msg,modifier,modifytime",
				qFilter.toArray());
		for (DynamicObject dynamicObject : load) {
			dynamicObject.set("status", statusEnum.getNumber());
			dynamicObject.set("msg", msg);
		}
		SaveServiceHelper.save(load);
	}

	private String getMsg(String msg) {
		// Null becomes an empty string and longer text is cut to its first 2000 characters, so the
		// SQL update gets a bounded value.
		return msg == null ? "" : msg.length() > 2000 ? msg.substring(0, 2000) : msg;
	}

	private void updateStatus(QFilter qf, McSchemeRecordStatusEnum statusEnum, String msg) {
		// Heads already in VALIDATE_FAIL are skipped, so a later status cannot overwrite a
		// validation failure. A reset to NULL is the exception and takes every matched head.
		List<Long> ids = QueryServiceHelper
				.query("epbs_mc_scheme_record", "id,status",
						qf.toArray())
				.stream()

				.filter(dy -> !dy.getString("status")
						.equals(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber())
						|| statusEnum == McSchemeRecordStatusEnum.NULL)
				.map(e -> e.getLong("id")).collect(Collectors.toList());

		updateStatus(ids, statusEnum, msg);
	}

	public void updateStatus(Collection<Long> recordIds, McSchemeRecordStatusEnum statusEnum, String msg) {
		// Returning on an empty set avoids building an invalid "in ()" clause.
		if (recordIds.isEmpty()) {
			return;
		}
		StringJoiner sql = new StringJoiner(",",
				"update t_epbs_mc_sc_record set fstatus = ?,fmsg=?,fmodifytime=?,fmodifierid=? where fid in (", ")");
		// The four fixed values fill the first slots and the ids follow in order; for 3 ids the
		// array has 7 slots and the clause ends "in (?,?,?)".
		Object[] params = new Object[recordIds.size() + 4];
		int i = 0;

		params[i++] = statusEnum.getNumber();
		params[i++] = getMsg(msg);
		params[i++] = TimeServiceHelper.now();
		params[i++] = RequestContext.getOrCreate().getCurrUserId();
		for (Long recordId : recordIds) {
			sql.add("?");
			params[i++] = recordId;
		}
		DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql.toString(), params);

		// Moving heads to WAIT_RECEIVE also resets the op-status of every entry under them, so
		// later receipt checks start from a known state.
		if (statusEnum == McSchemeRecordStatusEnum.WAIT_RECEIVE) {
			StringJoiner sql1 = new StringJoiner(",",
					"update t_epbs_mc_sc_record_entry set fopstatus='1' where fid in(", ")");
			recordIds.forEach(e -> sql1.add("?"));
			DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql1.toString(), recordIds.toArray());
		}
	}

	public String getSchemeStatusByRecordStatus(Set<String> statusSet) {
		String status;
		if (statusSet != null) {

			// Order matters: any failure wins first, then all-received, then all-waiting, then any
			// cancel; a set that matches none of these goes through the ordering test below.
			if (McSchemeRecordStatusEnum.isFail(statusSet)) {
				status = McSchemeStatusEnum.DISTRUBATE_FAIL.getCode();
			} else if (statusSet.stream()
					.allMatch(e -> McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber().equals(e))) {
				status = McSchemeStatusEnum.ALL_RECEIVE.getCode();
			} else if (statusSet.stream()
					.allMatch(e -> McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber().equals(e))) {
				status = McSchemeStatusEnum.WAIT_RECEIVE.getCode();
			} else if (statusSet.stream()
					.anyMatch(e -> McSchemeRecordStatusEnum.CANCEL.getNumber().equals(e))) {
				status = McSchemeStatusEnum.WAIT.getCode();
			} else if (statusSet.stream()
					.allMatch(e -> McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber().compareTo(e) > 0)) {
				status = McSchemeStatusEnum.DISTRUBATING.getCode();
			} else {
				status = McSchemeStatusEnum.PORTION_RECEIVE.getCode();
			}
		} else {
			// A null set is read as nothing distributed yet.
			status = McSchemeStatusEnum.WAIT.getCode();
		}
		return status;
	}

	public void addRecordDetails(McSchemeBean mcSchemeBean, List<McSchemeRecordBean> orCreateRecordHead) {
		List<Object[]> list = new ArrayList<>(5000);
		// Strategies are looked up by strategy number for each detail, so every detail's strategy
		// number must be present in this map.
		Map<String, McStrategyBean> strategyMap = ErpMcStrategyHelper.getMasterBeans(mcSchemeBean.getModelId());
		String sql = "INSERT INTO t_epbs_mc_sc_record_entry("

				+ "fid, fentryid, fseq," + "fstrategyid, fbizid, fentitynumber, foptype,"
				+ "fconfig,fdetailid" + ")\n"

				+ "VALUES(?, ?, ?,"

				+ "?, ?, ?, ?," + "?, ?);";
		// Detail ids are read in chunks of 5000 and each chunk is loaded in full. Every head gets
		// one entry row per detail in the chunk, so the row count is heads times details.
		BatchProcessHelper.batchConsume(McDisSchemeDetailService.getInstance()
				.getIds(new QFilter("scheme", "=", mcSchemeBean.getId())), 5000, e -> {
					List<McDisSchemeDetailBean> mcDisSchemeDetailBeans = McDisSchemeDetailService.getInstance()
							.queryList(e);

					orCreateRecordHead.forEach(v -> {
						// One block of ids is drawn per head per chunk, sized to the chunk, so
						// each entry row gets its own id.
						long[] ids = GlobalIdUtil.genGlobalLongIds(mcDisSchemeDetailBeans.size());
						for (int i = 0; i < mcDisSchemeDetailBeans.size(); i++) {
							McDisSchemeDetailBean bean = mcDisSchemeDetailBeans.get(i);
							Object[] p = new Object[9];

							p[0] = v.getId();
							p[1] = ids[i];
							// The sequence is the index within the current chunk.
							p[2] = i;
							p[3] = strategyMap.get(bean.getStrategyNum()).getId();
							p[4] = bean.getBizId();
							p[5] = bean.getEntityNumber();
							p[6] = bean.getOpType();
							p[7] = bean.getConfig();
							p[8] = bean.getId();
							list.add(p);
							// Rows are written once the buffer reaches 5000 and the buffer is then
							// cleared, so memory stays bounded whatever the detail count.
							if (list.size() >= 5000) {
								DB.executeBatch(AppDBRouteEnum.EPBS.getDbRoute(), sql, list);
								list.clear();
							}
						}
					});
				});
		// Writes the rows left over after the last full buffer.
		if (CollectionUtils.isNotEmpty(list)) {
			DB.executeBatch(AppDBRouteEnum.EPBS.getDbRoute(), sql, list);
		}
	}

	public List<McSchemeRecordBean> queryList(QFilter qFilter) {
		DynamicObjectCollection dys = QueryServiceHelper.query("epbs_mc_scheme_record",
				"id,batchid,scheme_id,tenant_id,tarmodel,tarbizmodel,status",
				qFilter.toArray());
		// Reads only the head fields listed in the query, so the name and number fields of the
		// bean stay unset.
		List<McSchemeRecordBean> list = new ArrayList<>(dys.size() + 1);
		dys.forEach(dy -> {
			McSchemeRecordBean bean = new McSchemeRecordBean();
			bean.setId(dy.getLong("id"));
			bean.setBatchId(dy.getLong("batchid"));
			bean.setSchemeId(dy.getLong("scheme_id"));
			bean.setTenantId(dy.getLong("tenant_id"));
			bean.setTarModelId(dy.getLong("tarmodel"));
			bean.setTarBizModelId(dy.getLong("tarbizmodel"));
			bean.setStatus(dy.getString("status"));

			list.add(bean);
		});

		return list;
	}

	public boolean checkStatus2AllDistribute(Long schemeId) {
		McSchemeBean mcSchemeBean = McSchemeService.getInstance().queryOne(schemeId);

		if (mcSchemeBean != null) {
			Stream<String> stream = QueryServiceHelper
					.query("epbs_mc_scheme_record", "status",
							new QFilter("batchid", "=", mcSchemeBean.getBatchId())
									.toArray())
					.stream().map(e -> e.getString("status"));
			// Statuses of every head in the scheme's current batch are passed on as a stream for
			// the decision.
			return McSchemeRecordStatusEnum.isNeedAllDistribute(stream);
		}
		return false;
	}

	public void updateFinshStatusByChildTenant(Long batchId, Long tarModelId, Long tarBizModelId, List<Long> detailIds,
			McSchemeRecordOpStatusEnum opstatus, boolean isAllReceive) {
		QFilter qf = new QFilter("batchid", "=", batchId);
		qf.and("tarmodel", "=", tarModelId);
		qf.and("tarbizmodel", "=", tarBizModelId);
		DynamicObject dy = QueryServiceHelper.queryOne("epbs_mc_scheme_record",
				"id,status", qf.toArray());

		if (dy != null) {
			String preFixSql = "update t_epbs_mc_sc_record_entry set fopstatus = ? where fid = ? ";
			// Slot count: all-received uses 4 (op status, head id and the two excluded op
			// statuses); otherwise 2 plus one per detail id, e.g. 3 ids give 5.
			Object[] param = new Object[(isAllReceive ? 2 : detailIds.size()) + 2];
			int i = 0;
			param[i++] = opstatus.getNumber();
			param[i++] = dy.getLong("id");
			if (!isAllReceive) {
				StringJoiner sql = new StringJoiner(",", preFixSql + " and fdetailid in (", ")");
				for (Long recordId : detailIds) {
					sql.add("?");
					param[i++] = recordId;
				}
				preFixSql = sql.toString();
			} else {
				// On a full receipt, entries already NOT_DEAL or ALL_RECEIVE keep their op-status.
				preFixSql += " and fopstatus not in(?,?)";
				param[i++] = McSchemeRecordOpStatusEnum.NOT_DEAL.getNumber();
				param[i++] = McSchemeRecordOpStatusEnum.ALL_RECEIVE.getNumber();
			}

			// Copied into a final local so the transaction lambda can use it.
			String sql = preFixSql;
			// Runs in a new transaction so the entry update and the count that reads it are done
			// together.
			TXUtils.requiresNew(tx -> {
				DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, param);
				String checkSql = "select count(1) from t_epbs_mc_sc_record_entry where fid = ? and fopstatus in(?,?)";
				try (DataSet rows = DB.queryDataSet("t_epbs_mc_sc_record_entry", AppDBRouteEnum.EPBS.getDbRoute(),
						checkSql, new Object[] { dy.getLong("id"),
								McSchemeRecordOpStatusEnum.WAIT_RECEIVE.getNumber(),
								McSchemeRecordOpStatusEnum.PORTION_RECEIVE.getNumber() })) {
					// If any entry is still waiting or partly received, a head in WAIT_RECEIVE
					// moves to PORTION_RECEIVE and other head statuses are left alone; if none
					// remain, the head becomes ALL_RECEIVE.
					if (rows.hasNext() && rows.next().getInteger(0) > 0) {
						if (dy.getString("status")
								.equals(McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber())) {
							getInstance().upStatusById(dy.getLong("id"),
									McSchemeRecordStatusEnum.PORTION_RECEIVE, null);
						}

					} else {
						getInstance().upStatusById(dy.getLong("id"),
								McSchemeRecordStatusEnum.ALL_RECEIVE, null);
					}
				}
			});
		}
	}

	public void updateCancelStatusByChildTenant(Long batchId, Long tarModelId, Long tarbizmodel) {
		QFilter qf = new QFilter("batchid", "=", batchId);
		qf.and("tarmodel", "=", tarModelId);
		qf.and("tarbizmodel", "=", tarbizmodel);

		DynamicObject dy = QueryServiceHelper.queryOne("epbs_mc_scheme_record",
				"id,status", qf.toArray());
		if (dy != null) {
			// Every entry of the head is marked CANCEL first, then the head itself.
			String updateEntrySql = "update t_epbs_mc_sc_record_entry set fopstatus = ? where fid = ? ";
			Object[] param = { McSchemeRecordOpStatusEnum.CANCEL.getNumber(), dy.getLong("id") };
			DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), updateEntrySql, param);
			McSchemeRecordService.getInstance().upStatusById(dy.getLong("id"),
					McSchemeRecordStatusEnum.CANCEL, null);
		}
	}
}
