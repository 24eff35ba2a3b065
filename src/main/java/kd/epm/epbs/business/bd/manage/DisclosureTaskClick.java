/*
 * Responds to a click on a background task's progress entry. If the task has ended, it asks the
 * framework to clear the task and shows a message. Otherwise it reopens the modal progress form on
 * the page that started the task, or reports that this page is closed. No second progress form is
 * opened while one already exists.
 */
package kd.epm.epbs.business.bd.manage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.epm.epbs.common.util.StringUtils;

/**
 *
 * 任务进度点击控件
 */
public class DisclosureTaskClick extends AbstractTaskClick {

    /**
     * The ended-task check runs before the parent-view check, so a finished task is cleared and
     * reported even when the starting page has already closed.
     */
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        // 查询任务
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面。", "DisclosureTaskClick_1",
                "epm-epbs-business", new Object[0]));
            return;
        }
        if (parentView == null) {
            getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "DisclosureTaskClick_2",
                "epm-epbs-business", new Object[0]));
        } else {
            showProgressForm(parentView);
        }
    }

    @Override
    public void itemClick(ItemClickEventArgs e) {
        super.itemClick(e);
    }

    /*
     * 打开进度界面
     *
     * @param view
     */
    private void showProgressForm(IFormView view) {
        // 当前进度窗口如果已经存在，就直接返回
        if (isExistProgressForm()) {
            return;
        }

        // The modal progress form gets the application id, the job form info serialized to JSON
        // and the task id as custom parameters; the caption is only overridden when the job form
        // info has a non-blank one.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form is opened on the parent view rather than the main view, so the main view is
        // handed the parent view to send its form action.
        getMainView().sendFormAction(view);
        // The page id is read from the parameter after showForm and kept as the progress page id.
        setProgressPageId(showParameter.getPageId());
    }
}
