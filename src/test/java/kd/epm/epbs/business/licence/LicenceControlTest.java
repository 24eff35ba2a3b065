/*
 * Checks LicenceControl. A form inside the licence object is refused, while forms and apps outside
 * it get a null result. The platform version is not below the checked thresholds.
 */
package kd.epm.epbs.business.licence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.license.api.LicenseCheckResult;

public class LicenceControlTest {

    @Test
    public void controlledFormIsRefused() {
        LicenseCheckResult result = LicenceControl.getInstance("epbs").check("epbs", "epbs_param_setlist");
        // The result carries the refusal, and checkByAppAndBizObj2 also answers false.
        assertFalse(result.getHasLicense());
        assertFalse(LicenceControl.getInstance("epbs").checkByAppAndBizObj2("epbs", "epbs_bizobj", 1L));
    }

    @Test
    public void formsOutsideTheLicenceObjectAreNotChecked() {
        // Null means no licence check was made, both for an unlisted form and for an unknown app.
        assertNull(LicenceControl.getInstance("epbs").check("epbs", "epbs_other_form"));
        assertNull(LicenceControl.getInstance("nosuchapp").check("nosuchapp", "epbs_param_setlist"));
    }

    @Test
    public void platformVersionIsNotBelowTheThresholds() {
        assertFalse(LicenceControl.getInstance("epbs").lessThanV6());
        assertFalse(LicenceControl.getInstance("epbs").lessThan602());
        assertTrue(LicenceControl.checkLicenseVersion("1.0"));
    }
}
