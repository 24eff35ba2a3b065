/*
 * Hooks called before the wrapped operation runs and after it returns its result.
 */
package kd.epm.epbs.business.aspectservice.aspectapi;

public interface IAspectService<P,R> {
	/**
	 * service before.
	 */
	void beforeService(P parameter);

	/**
	 * service after.
	 */
	void afterService(P parameter, R result);
}
