/*
 * Checks SPI discovery and lookup: SpiRegister.getServiceMap scans a package and maps each
 * @SdkSpiApi alias to its class name, leaving out the class marked @SDKIgnore. SpiServiceFactory
 * rejects an unknown alias with a KDBizException that names the app.
 */
package kd.epm.epbs.business.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class SpiServiceFactoryTest {

    @Test
    public void annotatedClassesAreFoundByAlias() {
        Map<String, String> services = SpiRegister.getServiceMap("kd.epm.epbs.business.spi.testimpl");
        assertEquals("kd.epm.epbs.business.spi.testimpl.AnnotatedSpiService", services.get("testEcho"));
        assertFalse(services.containsKey("testIgnored"));
    }

    @Test
    public void unknownAliasNamesTheApp() {
        try {
            SpiServiceFactory.getSpiInstance(AppTypeEnum.EPBS, "NoSuchService");
        } catch (KDBizException e) {
            assertEquals("epbs not implement for NoSuchService", e.getMessage());
            return;
        }
        // Reached only when getSpiInstance returns normally, since the catch returns.
        throw new AssertionError("no exception");
    }
}
