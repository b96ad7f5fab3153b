/*
 * Converts text to upper-case hex and back with AES; both directions get their Cipher from one
 * helper that derives the same key from the key text on every call.
 */
package cc.garmenix.yunfan.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * At-rest encryption of stored values: AES under a key derived from the given key text,
 * written as upper-case hex.
 */
public class CryptoUtil {
    private static final String HEX = "0123456789ABCDEF";

    public static String encrypt(String key, String plain) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xf undoes sign extension, so byte -1 gives 15 and 15, written as "FF".
            out.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
        }
        return out.toString();
    }

    public static String decrypt(String key, String data) throws Exception {
        // Two hex characters make one byte, so an odd last character is ignored and a non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(bytes), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the first 16 bytes of the SHA-256 digest, so AES-128; ECB takes no IV.
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
        return cipher;
    }
}
