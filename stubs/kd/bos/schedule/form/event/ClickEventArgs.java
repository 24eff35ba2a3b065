// Stand-in for the platform's click on a task's progress control; the handler may ask to clear
// the task.
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private final String taskId;
    private boolean clearTask;

    public ClickEventArgs(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
