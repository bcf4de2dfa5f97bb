/*
 * STAND-IN for the app maker's native library (JNI class util.NativeHandler, whose .so is not
 * available). Only the stand-in company server (stubs/server) wraps keys this way: it encrypts the
 * session AES key with AES/ECB/PKCS5Padding under the fixed stand-in secret below and sends it
 * Base64-encoded as "key" in the QC_LOGIN reply. The secret must equal "wrapSecret" in
 * stubs/server-data/server.json.
 */
package util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NativeHandler {

    /** Stand-in secret shared with the stand-in server. */
    private static final String SECRET = "StandInWrapKey16";

    /**
     * Unwraps the session key the server sent: Base64 text → AES/ECB with SECRET → key text.
     */
    public static String DecryptServerData(Context context, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(data));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("DecryptServerData: " + e, e);
        }
    }
}
