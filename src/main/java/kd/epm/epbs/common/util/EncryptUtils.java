package kd.epm.epbs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;

/**
 * AES for stored data-source credentials, Base64 text outside. The key is derived from the
 * system property epbs.encrypt.key, which each deployment sets; without it nothing is encrypted or
 * decrypted.
 */
public class EncryptUtils {

    private static final String KEY_PROPERTY = "epbs.encrypt.key";

    private static SecretKeySpec key() throws GeneralSecurityException {
        String seed = System.getProperty(KEY_PROPERTY);
        if (seed == null || seed.isEmpty()) {
            throw new KDBizException(KEY_PROPERTY + " is not set.");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String aesEncrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static String aesDecrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
