package kd.epm.epbs.common.model.bean;

/**
 * A value of a custom property that is kept as a row of its own: members store its id.
 */
public interface IPropValue {

    Long getId();
}
