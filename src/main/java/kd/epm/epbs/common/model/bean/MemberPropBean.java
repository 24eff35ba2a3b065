package kd.epm.epbs.common.model.bean;

public class MemberPropBean implements java.io.Serializable {
}
