/*
 * Has an alias but is marked @SDKIgnore, so the scan must leave testIgnored out.
 */
package kd.epm.epbs.business.spi.testimpl;

import kd.epm.epbs.common.annotation.SDKIgnore;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;

@SDKIgnore
@SdkSpiApi(name = "testIgnored")
public class IgnoredSpiService {
}
