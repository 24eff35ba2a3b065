// Stand-in for the platform's designed base-data field control of a form.
package kd.bos.metadata.form;

public class BasedataFormAp extends ControlAp {
    private static final long serialVersionUID = 1L;
}
