/*
 * Contract for starting an integration from a typed start argument; returns an IscResult.
 */
package kd.epm.epbs.business.erp.service;

import kd.epm.epbs.common.thirdapp.isc.bean.IscResult;

public interface IErpIntegrateService<T> {

    IscResult startIntegrate(T start);
}
