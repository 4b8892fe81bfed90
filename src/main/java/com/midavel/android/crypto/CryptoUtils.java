/*
 * Derives an AES key from a password by hashing it with SHA-256, builds a cipher for the
 * AES/ECB/PKCS5Padding transformation in one direction, and runs a whole buffer through it with a
 * single doFinal. Callers build the key spec first, then a cipher from it, then pass data to
 * crypt.
 */
package com.midavel.android.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public enum CipherMode { ENCRYPT, DECRYPT }

    /**
     * The 256-bit AES key is the SHA-256 of the password.
     */
    public static SecretKeySpec createSecretKeySpecAES256(String password) {
        try {
            // The 32-byte digest gives a 256-bit key, and the same password always yields the same
            // key, so data encrypted with one spec decrypts with a spec built later from that
            // password.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static Cipher createCipherAES256(CipherMode mode, SecretKeySpec keySpec)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Any mode other than ENCRYPT selects decryption.
        cipher.init(mode == CipherMode.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec);
        return cipher;
    }

    public static byte[] crypt(Cipher cipher, byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        // PKCS5 padding rounds the output up to whole 16-byte blocks, so encrypting 20 bytes
        // returns 32. A wrong key or damaged input usually fails here with BadPaddingException.
        return cipher.doFinal(data);
    }
}
