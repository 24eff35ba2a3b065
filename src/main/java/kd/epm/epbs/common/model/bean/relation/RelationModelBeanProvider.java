package kd.epm.epbs.common.model.bean.relation;

public class RelationModelBeanProvider {
}
