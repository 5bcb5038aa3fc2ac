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
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("secure-v2", Context.MODE_PRIVATE); }
    /**
     * Generates the key only when the alias is missing; later calls load the same key, which
     * survives clearing the preferences.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }
    public static synchronized String get(Context context, String name) {
        try {
            String stored = prefs(context).getString(name, "");
            if (stored.isEmpty()) return "";
            String[] parts = stored.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when the value was encrypted.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            // Must equal the name used as associated data at encryption, or doFinal throws and ""
            // is returned.
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
    /** Stores a new session token and drops every other stored entry. */
    public static synchronized boolean replaceSession(Context context, String token) {
        // Only exactly 64 lowercase hex characters are accepted.
        if (token == null || !token.matches("[a-f0-9]{64}")) return false;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD("token".getBytes(StandardCharsets.UTF_8));
            String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // Clear and put go in one commit, so no other entry survives next to the new token.
            return prefs(context).edit().clear().putString("token", encrypted).commit();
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
    public static synchronized void clear(Context context) { prefs(context).edit().clear().commit(); }

    public static synchronized boolean put(Context context, String name, String value) {
        // Values longer than ten million characters are refused.
        if (value == null || value.length() > 10_000_000) return false;
        try {
            if (value.isEmpty()) return prefs(context).edit().remove(name).commit();
            // The IV the cipher picks at init is read back with getIV and stored beside the
            // ciphertext, so each write carries its own IV.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return prefs(context).edit().putString(name, encrypted).commit();
        } catch (Exception e) { return false; }
    }
}
