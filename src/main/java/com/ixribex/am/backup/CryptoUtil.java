/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding, carrying the ciphertext as
 * Base64 without line breaks. Both directions go through des(), which builds the key and cipher on
 * every call and turns each failure into IllegalArgumentException.
 */
package com.ixribex.am.backup;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES of text with a text key (its first 8 bytes); decrypting with a wrong key throws.
 */
public class CryptoUtil {

    private static byte[] des(int mode, byte[] data, String key) {
        try {
            // DESKeySpec throws when the key's UTF-8 bytes are fewer than 8, so an empty or short
            // key fails here.
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String desEncrypt(String data, String key) {
        byte[] result = des(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), key);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String desDecrypt(String data, String key) {
        byte[] result = des(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.NO_WRAP), key);
        try {
            // A strict decoder throws on bytes that are not valid UTF-8 instead of replacing them,
            // so a wrong key surfaces as an exception.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(result)).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
