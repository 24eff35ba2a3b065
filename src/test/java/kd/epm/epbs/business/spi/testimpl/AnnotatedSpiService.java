/*
 * Minimal service registered under alias testEcho that returns its input unchanged, for the SPI
 * scan to find.
 */
package kd.epm.epbs.business.spi.testimpl;

import kd.epm.epbs.business.spi.ISpiService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;

@SdkSpiApi(name = "testEcho")
public class AnnotatedSpiService implements ISpiService<String, String> {
    @Override
    public String execute(String s) {
        return s;
    }
}
