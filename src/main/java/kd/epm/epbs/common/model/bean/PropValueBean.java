package kd.epm.epbs.common.model.bean;

/**
 * A value a custom property may take, chosen from the property's list of values.
 */
public class PropValueBean extends BaseBean implements IPropValue {

    private static final long serialVersionUID = 1L;

    public PropValueBean(long id, String number) {
        super(id, number);
    }
}
