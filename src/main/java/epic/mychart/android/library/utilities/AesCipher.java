/*
 * Encrypts a string with a Base64-encoded key and returns one Base64 string that carries its own
 * IV, so a decrypting side splits off the first 16 bytes.
 */
package epic.mychart.android.library.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a random IV; the result is Base64 of IV followed by cipher text.
 */
public final class AesCipher {
    private AesCipher() {
    }

    public static String encrypt(String plainText, String base64Key) {
        // Null text gives null instead of an exception.
        if (plainText == null) {
            return null;
        }
        try {
            // A fresh 16-byte IV, one AES block, is drawn each call, so equal inputs give
            // different outputs.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The decoded key's length picks AES-128, -192 or -256; any other length throws
            // InvalidKeyException, which is wrapped below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(base64Key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // E.g. a 5-byte UTF-8 text pads to one 16-byte block, so result is 32 bytes and the
            // Base64 string 44 characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }
}
