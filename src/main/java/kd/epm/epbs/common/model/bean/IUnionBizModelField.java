package kd.epm.epbs.common.model.bean;

/**
 * Marks a field of a combined (union) business model.
 */
public interface IUnionBizModelField {
}
