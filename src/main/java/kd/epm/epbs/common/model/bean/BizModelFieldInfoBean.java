package kd.epm.epbs.common.model.bean;

public class BizModelFieldInfoBean implements java.io.Serializable {
}
