/*
 * Checks that the loader returns the same instance of a deployed app's service on repeated calls,
 * and null for an unknown name or the cm app.
 */
package kd.epm.epbs.business.di.spi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DISpiServiceLoaderTest {

    @Test
    public void serviceOfADeployedAppIsOneInstance() {
        IDISpiService emr = DISpiServiceLoader.getInstance().getService("emr");
        assertNotNull(emr);
        assertSame(emr, DISpiServiceLoader.getInstance().getService("emr"));
    }

    @Test
    public void unknownOrUndeployedServiceGivesNull() {
        assertNull(DISpiServiceLoader.getInstance().getService("nosuch"));
        assertNull(DISpiServiceLoader.getInstance().getService("cm"));
    }
}
