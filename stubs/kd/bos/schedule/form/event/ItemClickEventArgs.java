// Stand-in for the platform's click on a menu item of a task's progress control.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs extends ClickEventArgs {
    private final String itemKey;

    public ItemClickEventArgs(String taskId, String itemKey) {
        super(taskId);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
