/*
 * Receives a batch of schemes: it loads the scheme beans by id, and for each one in EXCEPTION or
 * WAIT status it sets a cache flag, runs the subclass's doExecute, saves the resulting status and
 * writes an operation log. Processing stops at the first scheme that does not end in ALL_RECEIVE.
 * The returned result succeeds only if no failure message was collected. setTask must be called
 * before execute, because progress reports and log entries read the task.
 */
package kd.epm.epbs.business.erp.report.service;

import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.task.McRecSchemeExecuteTask;
import kd.epm.epbs.business.spi.ISpiService;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationLogUtil;

public abstract class AbstractMcRecSchemeExectueService implements ISpiService<Collection<Long>, EpbsOperationResult> {

	private static Log log = LogFactory.getLog(AbstractMcRecSchemeExectueService.class);


	/**
	 * Supplies the app id and form id for operation logs and receives progress reports; it stays
	 * null until setTask is called.
	 */
	private McRecSchemeExecuteTask task;

	public final void setTask(McRecSchemeExecuteTask task) {
		this.task = task;
	}

	protected void feedbackProgressMc(int progress) {
		task.feedbackProgressMc(progress);
	}





	@Override
	public final EpbsOperationResult execute(Collection<Long> schemeIds) {
		// Failure messages are joined with CRLF; an empty joiner at the end means every processed
		// scheme was received.
		StringJoiner sb = new StringJoiner("\r\n");
		try {

			List<McRecSchemeBean> beans = McRecSchemeService.getInstance().query(new QFilter("id", "in", schemeIds));

			for (McRecSchemeBean bean : beans) {
				if (bean.getStatus() == McRecSchemeStatusEnum.EXCEPTION || bean.getStatus() == McRecSchemeStatusEnum.WAIT) {
					// The flag key is the prefix plus the scheme id, and this method never removes
					// it.
					AppCacheServiceHelper.put("mc_recschemecache." + bean.getId(), "1");

					doExecute(bean);
					McRecSchemeService.getInstance().updateStatus(bean);



					OperationTypeInfo operationTypeInfo = new OperationTypeInfo("bar_rec",new MultiLangEnumBridge("方案接收", "AbstractMcRecSchemeExectueService_1", "epm-epbs-business"));//接收




					if (bean.getStatus() != McRecSchemeStatusEnum.ALL_RECEIVE) {

						sb.add(String.format(ResManager.loadKDString("执行记录ID为“%1$d”的方案“%2$s”接收失败。",
								"AbstractMcRecSchemeExectueService_3", "epm-epbs-business"), bean.getId(), bean.getName()));




						OperationLogUtil.writeLog(task.getAppId(), task.getFormId(), operationTypeInfo, new MultiLangEnumBridge("接批次ID为“%s”的接收方案接收失败。", "AbstractMcRecSchemeExectueService_4", "epm-epbs-business", bean.getId()), bean.getNumber());


						// Stops at the first failure, so later schemes stay unprocessed and the
						// single collected message makes the result fail.
						break;
					} else {

						OperationLogUtil.writeLog(task.getAppId(), task.getFormId(), operationTypeInfo, new MultiLangEnumBridge("批次ID为“%s”的接收方案接收成功。", "AbstractMcRecSchemeExectueService_2", "epm-epbs-business", bean.getId()), bean.getNumber());
					}
				}

				// Reported after each bean, including beans skipped because of their status.
				feedbackProgressMc(90);


			}

		} catch (Exception e) {
			log.error("执行接收失败：", e);
			// Any exception drops the messages collected so far and returns only the exception's
			// message.
			return new EpbsOperationResult(false, e.getMessage());
		}
		return new EpbsOperationResult(sb.length() == 0, sb.toString());
	}

	public abstract void delete(McRecSchemeBean bean);

	protected abstract void doExecute(McRecSchemeBean schemeBean);


	public abstract EpbsOperationResult<String> syncPreData(McRecSchemeBean schemeBean);


}
