/*
 * Encrypts text with single DES in ECB mode under the key held in YTConstants and renders the
 * cipher bytes as upper-case hex.
 */
package com.example.ytqcwork.lib;

import com.example.ytqcwork.app.YTConstants;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密: DES/ECB/PKCS5Padding with key YTConstants.DESKey (UTF-8), output as upper-case hex.
 */
public class MyDES {

    public MyDES() {
    }

    public String encrypt(String text) throws Exception {
        // DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if there are fewer.
        DESKeySpec keySpec = new DESKeySpec(YTConstants.DESKey.getBytes(StandardCharsets.UTF_8));
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 padding rounds up to a whole 8-byte block. So 5 bytes of text give 8 cipher bytes
        // (16 hex characters), and 8 bytes give 16 (32 characters).
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : encrypted) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }
}
