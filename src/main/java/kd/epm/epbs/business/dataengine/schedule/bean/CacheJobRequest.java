/*
 * Declares an empty request type with no fields or behaviour of its own.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

public class CacheJobRequest {
}
