/*
 * Pushes data-source settings through doCustomService, then reads the record stored under the
 * pushed address and port. It checks the number, app, decrypted password and connection URL, the
 * update on a second push, and the refusal of a password that is not AES text. It also checks that
 * encryption fails once the key property is gone.
 */
package kd.epm.epbs.business.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.EncryptUtils;

/**
 * A data source pushed with an AES password is tested on this machine and stored; a second
 * push to the same address and port changes the stored record. The key is the deployment's setting.
 */
public class DatasourceHelperTest {

    /**
     * EncryptUtils takes its key from this system property; the test calls this again to restore
     * the key after clearing it.
     */
    @BeforeClass
    public static void key() {
        System.setProperty("epbs.encrypt.key", "test-key");
    }

    /**
     * User name and password are passed already AES-encrypted with that key, and every push uses
     * the loopback address and port 18080.
     */
    static Map<String, Object> push(String user, String password, String appNum) {
        Map<String, Object> params = new HashMap<>();
        params.put("serveraddress", "127.0.0.1");
        params.put("port", "18080");
        params.put("username", user);
        params.put("password", password);
        params.put("appnum", appNum);
        params.put("userId", 1L);
        return params;
    }

    static DynamicObjectCollection stored() {
        return QueryServiceHelper.query("epbs_datasource", "id,number,username,password,appnum,dataconnect,description",
                new QFilter[]{new QFilter("serveraddress", "=", "127.0.0.1"), new QFilter("port", "=", "18080")});
    }

    @Test
    public void aPushedDataSourceIsStoredThenUpdated() {
        // The number is address:port, and the app is stored as emr even though epbs was pushed.
        ApiResult created = DatasourceHelper.doCustomService(push(EncryptUtils.aesEncrypt("olap"), EncryptUtils.aesEncrypt("pw1"), "epbs"));
        assertTrue(created.getMessage(), created.getSuccess());
        DynamicObjectCollection rows = stored();
        assertEquals(1, rows.size());
        assertEquals("127.0.0.1:18080", rows.get(0).getString("number"));
        assertEquals("emr", rows.get(0).getString("appnum"));
        assertEquals("pw1", EncryptUtils.aesDecrypt(rows.get(0).getString("password")));
        assertEquals("http://127.0.0.1:18080/bos-olap-webserver/services/httpolap", rows.get(0).getString("dataconnect"));

        // The same address and port updates the one record, setting the new password and the push
        // description.
        assertTrue(DatasourceHelper.doCustomService(push(EncryptUtils.aesEncrypt("olap"), EncryptUtils.aesEncrypt("pw2"), "emr")).getSuccess());
        rows = stored();
        assertEquals(1, rows.size());
        assertEquals("pw2", EncryptUtils.aesDecrypt(rows.get(0).getString("password")));
        assertEquals("MC推送修改", rows.get(0).getString("description"));

        // a password that is not AES text fails with the decryption's message and stores nothing
        ApiResult refused = DatasourceHelper.doCustomService(push(EncryptUtils.aesEncrypt("olap"), "plain", "epbs"));
        assertFalse(refused.getSuccess());
        assertEquals("pw2", EncryptUtils.aesDecrypt(stored().get(0).getString("password")));

        // with no key set for the deployment, nothing is encrypted
        System.clearProperty("epbs.encrypt.key");
        try {
            EncryptUtils.aesEncrypt("pw3");
            org.junit.Assert.fail();
        } catch (KDBizException e) {
            assertEquals("epbs.encrypt.key is not set.", e.getMessage());
        } finally {
            key();
        }
    }
}
