// Stand-in for the platform's field editor control: keeps its visibility and must-input state.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final Map<String, Boolean> visible = new HashMap<>();
    private boolean mustInput;

    public FieldEdit(String key) {
        super(key);
    }

    public void setVisible(String key, boolean visible) {
        this.visible.put(key, visible);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
