/*
 * Keeps one encrypted login record per scope, using an AES-GCM key in the Android keystore and a
 * private preferences file that share one alias. scope(String) sets a static current scope that
 * exists, save, read and clear pass to their *For counterparts, so it must be set before those
 * calls. saveFor serializes the JSON record, encrypts it, and stores the IV and ciphertext as
 * Base64; readFor reverses this. clearFor deletes both the preferences and the key, and a fresh
 * key is generated on the next save.
 */
package iq.sky.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SavedLogin {
    /**
     * Scope used by every scope-less method until scope(String) changes it.
     */
    private static String scope = "direct";

    static void scope(String value) {
        // Only "credit" and "subtitles" are kept; null or any other value becomes "direct".
        scope = "credit".equals(value) ? "credit" : "subtitles".equals(value) ? "subtitles" : "direct";
    }

    // The alias names both the keystore entry and the preferences file of a scope
    private static String aliasFor(String value) {
        if ("credit".equals(value)) return "sky_saved_login_credit_v1";
        if ("subtitles".equals(value)) return "sky_saved_login_subtitles_v1";
        return "sky_saved_login_v1";
    }

    /**
     * Returns the stored key for the alias, or generates and stores one on first use, including
     * when readFor is called before anything was saved.
     */
    private static SecretKey keyFor(String value) throws Exception {
        String alias = aliasFor(value);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded with a null parameter before it can be queried.
        store.load(null);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static boolean exists(Context context) {
        return existsFor(context, scope);
    }

    static boolean existsFor(Context context, String value) {
        // Only the presence of the ciphertext entry is tested, not whether it still decrypts.
        return context.getSharedPreferences(aliasFor(value), Context.MODE_PRIVATE).contains("cipher");
    }

    static void save(Context context, String url, String username, String password) throws Exception {
        saveFor(context, scope, new JSONObject().put("url", url).put("username", username).put("password", password));
    }

    static void saveFor(Context context, String value, JSONObject data) throws Exception {
        String alias = aliasFor(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh one, which getIV reads back when the
        // record is stored.
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(value));
        byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        boolean committed = context.getSharedPreferences(alias, Context.MODE_PRIVATE).edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit();
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception so the caller never assumes the data was saved.
        if (!committed) throw new Exception("save failed");
    }

    static JSONObject read(Context context) throws Exception {
        return readFor(context, scope);
    }

    static JSONObject readFor(Context context, String value) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(aliasFor(value), Context.MODE_PRIVATE);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the GCM default used when encrypting; a missing "iv"
        // decodes to no bytes and makes init throw.
        cipher.init(Cipher.DECRYPT_MODE, keyFor(value), new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        // doFinal checks the GCM tag, so altered data or a replaced key throws rather than
        // returning garbage.
        byte[] decrypted = cipher.doFinal(Base64.decode(prefs.getString("cipher", ""), Base64.NO_WRAP));
        return new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
    }

    static void clear(Context context) {
        clearFor(context, scope);
    }

    static void clearFor(Context context, String value) {
        String alias = aliasFor(value);
        // The commit result is ignored, and keystore errors below are swallowed, so clearing a
        // scope that has no record does not throw.
        context.getSharedPreferences(alias, Context.MODE_PRIVATE).edit().clear().commit();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(alias);
        } catch (Exception ignored) {
        }
    }
}
