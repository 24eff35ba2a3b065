package kd.epm.epbs.common.model.bean;

public interface IUnionBizModelField {
}
