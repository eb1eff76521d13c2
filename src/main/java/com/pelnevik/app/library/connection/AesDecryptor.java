/*
 * Decrypts byte data with AES in CBC mode without padding, using the fixed key and IV declared in
 * the class. The constructor builds one cipher, and each decryptBlock call feeds more bytes into
 * that same running decryption, so blocks must be passed in the order they were encrypted.
 */
package com.pelnevik.app.library.connection;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    private static final long SEED_ONE = 670284051;
    private static final long SEED_TWO = 1941802303;
    private static final long SEED_THREE = 953247923;
    private static final long SEED_FOUR = 217982445;


    public static final byte[] IV = {
            39, -13, -71,  19, 115, -67, -115, 63,
            56, -47, 104, -77,  12, -2,   37, -19,
    };

    // 256-bit AES key, to be supplied
    public static final byte[] KEY = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
    };

    Cipher cipher = null;

    public AesDecryptor() {
        initCipher();
    }

    public void initCipher() {
        IvParameterSpec paramSpec = new IvParameterSpec(IV);
        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
        try {
            // With NoPadding the cipher adds and strips no padding, so any bytes beyond a whole
            // 16-byte block are held back until more input arrives.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] decryptBlock(byte[] inBytes) {
        // Calls update rather than doFinal, so the CBC chaining state carries over between calls,
        // and the last ciphertext block of one call acts as the IV for the next.
        return cipher.update(inBytes);
    }

}
