/*
 * Encrypt and decrypt helpers that share one cipher setup, so text encrypted with a key and iv
 * comes back unchanged through decrypt with the same pair.
 */
package com.example.ytqcwork.models;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding; key and iv are UTF-8 bytes, the cipher text is standard Base64.
 */
public class AESModel {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String plain, String key, String iv) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, iv);
        // Example: a 5-byte plain text pads to one 16-byte block, which Base64 writes as 24
        // characters.
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public static String decrypt(String text, String key, String iv) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, iv);
        // trim drops surrounding whitespace such as a trailing newline; the basic Base64 decoder
        // rejects any whitespace inside the text.
        byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(text.trim()));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, String key, String iv) throws Exception {
        // The key must be 16, 24 or 32 UTF-8 bytes and the iv exactly 16, or init throws.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, keySpec, ivSpec);
        return cipher;
    }
}
