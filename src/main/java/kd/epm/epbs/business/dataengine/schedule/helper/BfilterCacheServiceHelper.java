/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.epm.epbs.business.dataengine.schedule.helper;

public class BfilterCacheServiceHelper {

}
