package kd.epm.epbs.business.licence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.LicenseCheckResult;

public class LicenceControlTest {

    @BeforeClass
    public static void deployApp() {
        DB.execute(DBRoute.basedata, "insert into t_bos_appinfo(fid, fnumber) values (?, ?)", new Object[]{990001L, "epbs"});
    }

    @Test
    public void controlledFormIsRefused() {
        LicenseCheckResult result = LicenceControl.getInstance("epbs").check("epbs", "epbs_param_setlist");
        assertFalse(result.getHasLicense());
        assertFalse(LicenceControl.getInstance("epbs").checkByAppAndBizObj2("epbs", "epbs_bizobj", 1L));
    }

    @Test
    public void formsOutsideTheLicenceObjectAreNotChecked() {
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
