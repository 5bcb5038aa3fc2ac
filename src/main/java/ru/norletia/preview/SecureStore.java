/*
 * Stores named strings in private SharedPreferences, each encrypted with AES-GCM under one Android
 * Keystore key created on first use. A value is kept as Base64 IV, a colon, then Base64
 * ciphertext, and the entry name is fed in as associated data, so a value copied under another
 * name fails to decrypt. Reads return "" for a missing entry or any failure, and putting ""
 * deletes the entry, so "" means absent throughout.
 */
package ru.norletia.preview;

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

public final class SecureStore {
    private static final String ALIAS = "bez-maski-device-v2";
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("secure-v2", Context.MODE_PRIVATE); }
    /**
     * Generates the key only when the alias is missing; later calls load the same key, which
     * survives clearing the preferences.
     */
    private static SecretKey key() throws Exception {
        KeyStore k = KeyStore.getInstance("AndroidKeyStore"); k.load(null);
        if (!k.containsAlias(ALIAS)) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            g.generateKey();
        }
        return (SecretKey) k.getKey(ALIAS, null);
    }
    public static synchronized String get(Context c, String name) {
        try {
            String s = prefs(c).getString(name, "");
            if (s.isEmpty()) return "";
            String[] p = s.split(":", 2);
            Cipher x = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when the value was encrypted.
            x.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            // Must equal the name used as associated data at encryption, or doFinal throws and ""
            // is returned.
            x.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new String(x.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
    /** Stores a new session token and drops every other stored entry. */
    public static synchronized boolean replaceSession(Context c, String token) {
        // Only exactly 64 lowercase hex characters are accepted.
        if (token == null || !token.matches("[a-f0-9]{64}")) return false;
        try {
            Cipher x = Cipher.getInstance("AES/GCM/NoPadding");
            x.init(Cipher.ENCRYPT_MODE, key());
            x.updateAAD("token".getBytes(StandardCharsets.UTF_8));
            String encrypted = Base64.encodeToString(x.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(x.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // Clear and put go in one commit, so no other entry survives next to the new token.
            return prefs(c).edit().clear().putString("token", encrypted).commit();
        } catch (Exception e) { return false; }
    }

    /** Whether the given cache key may be persisted. */
    public static boolean cacheKey(String key) {
        // Allows the bootstrap and history keys exactly, and program event keys whose id is 1 to
        // 80 lowercase letters, digits or hyphens.
        return "mvp/bootstrap".equals(key)
                || "mvp/mira/history".equals(key)
                || (key != null && key.matches("mvp/programs/[a-z0-9-]{1,80}/events"));
    }

    /** Removes every stored entry; the Keystore key itself is kept. */
    public static synchronized void clear(Context c) { prefs(c).edit().clear().commit(); }

    public static synchronized boolean put(Context c, String name, String value) {
        // Values longer than ten million characters are refused.
        if (value == null || value.length() > 10_000_000) return false;
        try {
            if (value.isEmpty()) return prefs(c).edit().remove(name).commit();
            // The IV the cipher picks at init is read back with getIV and stored beside the
            // ciphertext, so each write carries its own IV.
            Cipher x = Cipher.getInstance("AES/GCM/NoPadding"); x.init(Cipher.ENCRYPT_MODE, key());
            x.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            String v = Base64.encodeToString(x.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(x.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return prefs(c).edit().putString(name, v).commit();
        } catch (Exception e) { return false; }
    }
}
