package kd.epm.epbs.common.model.bean;

public class PropValueBean extends BaseBean implements IPropValue {
}
