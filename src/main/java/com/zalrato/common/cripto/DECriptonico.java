/*
 * Lazily loads one AES key and uses it to encrypt or decrypt whole byte arrays, each message
 * framed as IV plus ciphertext. Both encryptByteArray and decryptByteArray call prepare first, so
 * callers never have to call it themselves. After the first successful load the key is only read.
 */
package com.zalrato.common.cripto;

import android.util.Base64;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the gateway request and response bodies with AES/CBC/PKCS5Padding. Each message is a
 * random 16-byte IV followed by the ciphertext. The key is the base64 value "gateway.key" of
 * /com/zalrato/common/gateway.properties. A Cipher is made per call, so any thread may use it.
 */
public final class DECriptonico {

    private static final String PROPERTIES = "/com/zalrato/common/gateway.properties";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();
    /**
     * Volatile so that the unlocked check in prepare sees a fully built key written by another
     * thread. It stays null until a load succeeds, so a failed load is tried again on the next
     * call.
     */
    private static volatile SecretKeySpec key;

    private DECriptonico() {
    }

    public static void prepare() throws Exception {
        if (key != null)
            return;
        synchronized (DECriptonico.class) {
            if (key != null)
                return;
            Properties properties = new Properties();
            try (InputStream input = DECriptonico.class.getResourceAsStream(PROPERTIES)) {
                if (input == null)
                    throw new GeneralSecurityException("Missing " + PROPERTIES);
                properties.load(input);
            }
            String encodedKey = properties.getProperty("gateway.key", "").trim();
            byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
            // AES accepts only 128-, 192- or 256-bit keys. For example, a 44-character base64
            // value decodes to 32 bytes and gives AES-256.
            if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)
                throw new GeneralSecurityException("Invalid gateway.key length: " + keyBytes.length);
            key = new SecretKeySpec(keyBytes, "AES");
        }
    }

    public static byte[] encryptByteArray(byte[] data) throws Exception {
        prepare();
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV for every message, so equal plaintexts encrypt to different bytes.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // Layout is IV in bytes 0 to 15, then the ciphertext. For example, 20 bytes of data pad to
        // 32 bytes of ciphertext, so the result is 48 bytes.
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decryptByteArray(byte[] data) throws Exception {
        prepare();
        // A valid message is the IV plus at least one padded block, and CBC output is whole
        // 16-byte blocks. Anything under 32 bytes, or not a multiple of 16, is refused before a
        // Cipher is built.
        if (data == null || data.length < 2 * IV_LENGTH || data.length % IV_LENGTH != 0)
            throw new GeneralSecurityException("Invalid encrypted message");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 16 bytes, and only the remainder is decrypted and
        // unpadded. A wrong key or changed bytes may fail here with a padding error.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
