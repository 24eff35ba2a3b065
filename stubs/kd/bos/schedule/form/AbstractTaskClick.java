// Stand-in for the platform's handler of clicks on a running task's progress control: knows the
// task, its job and the view that shows it.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;
    private String progressPageId;

    void bind(JobFormInfo jobFormInfo, String taskId, IFormView mainView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The view that started the task, while it is open. */
    public IFormView getParentView() {
        return mainView == null ? null : mainView.getView(jobFormInfo.getParentPageId());
    }

    public TaskInfo queryTask() {
        return JobForm.getTask(taskId);
    }

    public boolean isExistProgressForm() {
        return progressPageId != null && mainView != null && mainView.getView(progressPageId) != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
