// Stand-in for the platform's root control of a form: the container of the form's controls.
package kd.bos.form.container;

public class FormRoot extends Container {
    public FormRoot(String key) {
        super(key);
    }
}
