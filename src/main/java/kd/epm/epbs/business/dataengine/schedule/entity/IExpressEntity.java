/*
 * Marker subtype of IEntity that adds no members of its own.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

public interface IExpressEntity extends IEntity {
}
