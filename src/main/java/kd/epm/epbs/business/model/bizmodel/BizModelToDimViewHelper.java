/*
 * Declares an empty class with no fields or methods.
 */
package kd.epm.epbs.business.model.bizmodel;

public class BizModelToDimViewHelper {
}
