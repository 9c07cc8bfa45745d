/*
 * Keeps the panel's settings in a private SharedPreferences file, with the access token encrypted
 * by an AES-GCM key held in the Android Keystore. saveToken encrypts the token and stores the IV
 * and ciphertext as two Base64 parts joined by a dot. loadToken splits, decodes and decrypts them
 * with the same key, returning "" on any failure. The other methods read and write plain values:
 * server-supplied display settings, a generated device id and the last remote command id.
 * clearToken drops the token and server-supplied names but keeps device_uid, orientation,
 * heartbeat_seconds and the keystore key.
 */
package br.com.soldalor.painel;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecurePrefs {
    private static final String PREFS = "soldalor_painel";
    private static final String TOKEN = "token_encrypted";
    /**
     * Keystore entry name; with a different alias, tokens already stored could no longer be
     * decrypted and loadToken would return "".
     */
    private static final String KEY_ALIAS = "soldalor_painel_android_token_v1";

    private SecurePrefs() {}

    static void saveToken(Context context, String tokenPlain) throws Exception {
        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the key requires randomized encryption, so the cipher makes a fresh IV
        // on each call, read back below with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(tokenPlain.getBytes(StandardCharsets.UTF_8));
        // Stored as "<iv>.<ciphertext>"; Base64 output has no dots, so splitting on the first dot
        // recovers both parts.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
            Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // commit writes synchronously; key or cipher exceptions propagate to the caller rather
        // than being swallowed.
        prefs(context).edit().putString(TOKEN, stored).commit();
    }

    static String loadToken(Context context) {
        try {
            String stored = prefs(context).getString(TOKEN, "");
            if (stored == null || stored.isEmpty()) return "";
            String[] parts = stored.split("\\.", 2);
            if (parts.length != 2) return "";
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting, or decryption fails.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
            // doFinal checks the GCM tag, so altered data or a different key throws and the catch
            // returns "".
            byte[] plain = cipher.doFinal(encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    static void clearToken(Context context) {
        prefs(context).edit()
            .remove(TOKEN)
            .remove("panel_url")
            .remove("loja_nome")
            .remove("painel_nome")
            .remove("last_remote_command_id")
            .commit();
    }

    static String deviceUid(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("device_uid", "");
        // A stored value shorter than 8 characters after trimming is replaced by "pnl-" plus a
        // random UUID, which is persisted so later calls return the same id.
        if (uid == null || uid.trim().length() < 8) {
            uid = "pnl-" + UUID.randomUUID();
            prefs.edit().putString("device_uid", uid).commit();
        }
        return uid;
    }

    static void saveRuntimeConfig(
        Context context,
        String panelUrl,
        String orientation,
        String loja,
        String painelNome,
        int heartbeatSeconds
    ) {
        // Nulls become defaults and the heartbeat is clamped to 10..120 (5 becomes 10, 300 becomes
        // 120); apply writes asynchronously, unlike the commit calls elsewhere.
        prefs(context).edit()
            .putString("panel_url", panelUrl == null ? "" : panelUrl)
            .putString("orientation", orientation == null ? "auto" : orientation)
            .putString("loja_nome", loja == null ? "" : loja)
            .putString("painel_nome", painelNome == null ? "" : painelNome)
            .putInt("heartbeat_seconds", Math.max(10, Math.min(120, heartbeatSeconds)))
            .apply();
    }

    static String panelUrl(Context context) {
        return prefs(context).getString("panel_url", "");
    }

    static String orientation(Context context) {
        return prefs(context).getString("orientation", "auto");
    }

    static String storeName(Context context) {
        return prefs(context).getString("loja_nome", "");
    }

    static String panelName(Context context) {
        return prefs(context).getString("painel_nome", "");
    }

    static int heartbeatSeconds(Context context) {
        // Returns 30 until saveRuntimeConfig has stored a value.
        return prefs(context).getInt("heartbeat_seconds", 30);
    }

    static long lastRemoteCommandId(Context context) {
        return prefs(context).getLong("last_remote_command_id", 0L);
    }

    static void saveLastRemoteCommandId(Context context, long commandId) {
        // Zero and negative ids are ignored, so only a positive id overwrites the stored one.
        if (commandId <= 0) return;
        prefs(context).edit().putLong("last_remote_command_id", commandId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with null before aliases can be queried.
        keyStore.load(null);
        // Reusing the existing key keeps previously saved tokens decryptable.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Restricts the key to GCM with no padding and randomized encryption, matching the
        // "AES/GCM/NoPadding" cipher used above.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
        generator.init(spec);
        return generator.generateKey();
    }
}
