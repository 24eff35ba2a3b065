/*
 * Marker interface that makes every schedule entity Serializable without declaring any methods.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;

public interface IEntity extends Serializable {

}
