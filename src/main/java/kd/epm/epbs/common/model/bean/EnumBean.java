package kd.epm.epbs.common.model.bean;

public class EnumBean extends BaseBean {
}
