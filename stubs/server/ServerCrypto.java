/*
 * STAND-IN for the company server's cryptography (part of the stand-in server in this package).
 * AES/CBC/PKCS5Padding with the app's IV and Base64 text (the app's AESModel contract), the
 * stand-in key wrap read by stubs/util/NativeHandler (AES/ECB/PKCS5Padding under a fixed
 * stand-in secret, Base64), and DES/ECB/PKCS5Padding upper-case hex (the app's MyDES contract).
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ServerCrypto {

    private ServerCrypto() {
    }

    static String aesEncrypt(String plain, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(utf8(key), "AES"), new IvParameterSpec(utf8(iv)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(utf8(plain)));
    }

    static String aesDecrypt(String data, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(utf8(key), "AES"), new IvParameterSpec(utf8(iv)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    /** The inverse of NativeHandler.DecryptServerData. */
    static String wrapKey(String key, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(utf8(secret), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(utf8(key)));
    }

    static String des(String text, String desKey) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(utf8(desKey), "DES"));
        byte[] out = cipher.doFinal(utf8(text));
        StringBuilder sb = new StringBuilder();
        for (byte b : out) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
