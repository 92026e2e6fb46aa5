// Part of the stand-in for the school's gateway (stubs/gateway): the body cipher both ways,
// AES/CBC/PKCS5Padding with a random 16-byte IV before the ciphertext, as the app's DECriptonico.
package gateway;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BodyCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    BodyCipher(String base64Key) throws GeneralSecurityException {
        byte[] keyBytes = Base64.getMimeDecoder().decode(base64Key.trim());
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)
            throw new GeneralSecurityException("Invalid gateway.key length: " + keyBytes.length);
        key = new SecretKeySpec(keyBytes, "AES");
    }

    byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    byte[] decrypt(byte[] message) throws GeneralSecurityException {
        if (message == null || message.length < 2 * IV_LENGTH || message.length % IV_LENGTH != 0)
            throw new GeneralSecurityException("Invalid encrypted message");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(message, 0, IV_LENGTH));
        return cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
    }
}
