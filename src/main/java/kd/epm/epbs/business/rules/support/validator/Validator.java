/*
 * One-method check; the shown implementations store failure text under ERROR_LOG_KEY.
 */
package kd.epm.epbs.business.rules.support.validator;

@FunctionalInterface
public interface Validator {
	
	String ERROR_LOG_KEY = "Validator.Error";

	boolean validate();
}
