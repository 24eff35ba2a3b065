package kd.epm.epbs.business.aspectservice.aspectapi;

/**
 * The interface IAspectSrvProvider
 *
 */
public interface IAspectSrvProvider {

	/**
	 * get service class.
	 * 
	 * @return class of service.
	 */
	Class<? extends IAspectService> getService();
}
