// Caller stand-in: the shortest data-integration SPI implementation the emr application supplies
// under the class name DISpiServiceLoader looks up; it keeps every default.
package kd.epm.emr.business.integration.di.service;

import kd.epm.epbs.business.di.spi.IDISpiService;

public class DIEmrSpiServiceImpl implements IDISpiService {
}
