/*
 * Keeps the manifest's media in a private folder, each file named by item id and sha256, and
 * records which manifest is active. sync downloads each missing item through fetch into a .part
 * file, compares the returned digest, and renames the file on a match. Only when every item is
 * present does it write the manifest's JSON, again through a .part file, as the active file that
 * loadActive reads back. eligible, stats and status read that folder and filter items by a time
 * window measured with TimeAuthority's stored server offset.
 */
package br.com.soldalor.painel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Media files of the manifest in app-private storage, each checked against its sha256, and the
 * active manifest beside them.
 */
final class MediaCache {
    /**
     * Lives in the app's files directory, outside the media folder, so clearAll deletes it
     * separately.
     */
    private static final String ACTIVE = "manifest_active.json";
    private final Context context;
    private final File dir;

    /**
     * Either ok with the manifest, or not ok with a null manifest and a message naming the
     * failure.
     */
    static final class SyncResult {
        final boolean ok;
        final MediaManifest manifest;
        final String message;
        SyncResult(boolean ok, MediaManifest manifest, String message) {
            this.ok = ok;
            this.manifest = manifest;
            this.message = message;
        }
    }

    /**
     * For one manifest: items present on disk, items listed, bytes of the present files, and items
     * eligible now.
     */
    static final class Stats {
        final int cached;
        final int total;
        final long bytes;
        final int eligible;
        Stats(int cached, int total, long bytes, int eligible) {
            this.cached = cached;
            this.total = total;
            this.bytes = bytes;
            this.eligible = eligible;
        }
    }

    MediaCache(Context context) {
        // The application context is held, not the caller's; the folder itself is only created in
        // sync.
        this.context = context.getApplicationContext();
        dir = new File(this.context.getFilesDir(), "media_cache");
    }

    /**
     * Downloads what is not cached yet, then saves the manifest as the active one. A media that
     * fails or doesn't match its sha256 is not kept, and the manifest stays inactive.
     */
    SyncResult sync(MediaManifest manifest) {
        dir.mkdirs();
        // Empty means success; each failing item overwrites it, so only the last failure is
        // reported, though every item is still attempted.
        String failure = "";
        for (MediaManifest.Item item : manifest.items) {
            File target = fileFor(item);
            // The name carries the sha256, so an existing file counts as already verified, and a
            // changed hash gives a new name and a new download.
            if (target.isFile()) continue;
            try {
                if (!download(item, target)) failure = "sha256 divergente na mídia #" + item.id;
            } catch (Exception e) {
                failure = "falha ao baixar mídia #" + item.id + ": " + e.getMessage();
            }
        }
        // On any failure the previously active manifest file is left untouched.
        if (!failure.isEmpty()) return new SyncResult(false, null, failure);
        if (!write(new File(context.getFilesDir(), ACTIVE), manifest.json.toString().getBytes(StandardCharsets.UTF_8))) {
            return new SyncResult(false, null, "falha ao salvar o manifesto ativo");
        }
        return new SyncResult(true, manifest, "OK");
    }

    /** Returns null when there is no active manifest or it can't be read. */
    MediaManifest loadActive() {
        File file = new File(context.getFilesDir(), ACTIVE);
        if (!file.isFile()) return null;
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            // The length is cast to int and the whole file is read into one array.
            byte[] bytes = new byte[(int) file.length()];
            input.readFully(bytes);
            // Any I/O or JSON error lands in the catch and yields null, as a missing file does.
            return MediaManifest.fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Cached items inside their time window by the server's clock. */
    List<MediaManifest.Item> eligible(MediaManifest manifest) {
        List<MediaManifest.Item> out = new ArrayList<>();
        if (manifest == null) return out;
        long now = TimeAuthority.nowSeconds(context);
        for (MediaManifest.Item item : manifest.items) {
            // Zero leaves a side open; start is inclusive and end exclusive, so with start 100 and
            // end 200 the item shows for now 100 through 199.
            if (item.startEpoch > 0L && now < item.startEpoch) continue;
            if (item.endEpoch > 0L && now >= item.endEpoch) continue;
            // Items without a downloaded file are left out even inside their window.
            if (fileFor(item).isFile()) out.add(item);
        }
        return out;
    }

    /**
     * For id 7 and sha256 ab12 this is midia-7-ab12 in the cache folder.
     */
    File fileFor(MediaManifest.Item item) { return new File(dir, "midia-" + item.id + "-" + item.sha256); }

    Stats stats(MediaManifest manifest) {
        if (manifest == null) return new Stats(0, 0, 0L, 0);
        int cached = 0;
        long bytes = 0L;
        for (MediaManifest.Item item : manifest.items) {
            File file = fileFor(item);
            if (file.isFile()) { cached++; bytes += file.length(); }
        }
        // eligible rechecks both the files and the clock, so it can be lower than cached.
        return new Stats(cached, manifest.items.size(), bytes, eligible(manifest).size());
    }

    /** Null before any manifest, which the heartbeat reports as "cache:iniciando". */
    String status(MediaManifest manifest) {
        if (manifest == null) return null;
        Stats s = stats(manifest);
        // With 3 of 5 files cached, 2 eligible and version v9 this gives cache:3/5 playlist:2
        // manifesto:v9.
        return "cache:" + s.cached + "/" + s.total + " playlist:" + s.eligible + " manifesto:" + manifest.version;
    }

    void clearAll() {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist yet, as before the first sync.
        if (files != null) for (File file : files) file.delete();
        new File(context.getFilesDir(), ACTIVE).delete();
    }

    private boolean download(MediaManifest.Item item, File target) throws Exception {
        File temporary = new File(dir, target.getName() + ".part");
        // A partial download never gets the final name that sync and eligible test; a hash
        // mismatch or a failed rename deletes the .part file and returns false.
        if (!fetch(item.url, temporary).equals(item.sha256) || !temporary.renameTo(target)) { temporary.delete(); return false; }
        return true;
    }

    /** Downloads the URL (a relative one from the panel API base) into the file; returns its sha256. */
    static String fetch(String url, File file) throws Exception {
        // A path starting with a slash gets the API base prefixed; any other string is used as a
        // full URL.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("/") ? PainelApi.BASE_URL + url : url).openConnection();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "SoldaLorPainel/" + PainelApi.APP_VERSION);
            int code = conn.getResponseCode();
            // Non-2xx responses throw before the output file is opened, so no file is written for
            // them.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // Each chunk feeds both the digest and the file, hashing exactly the bytes written
                // in one pass.
                while ((read = in.read(buffer)) != -1) { digest.update(buffer, 0, read); out.write(buffer, 0, read); }
                // Forces the bytes to disk before download renames the file.
                out.getFD().sync();
            }
        } finally {
            conn.disconnect();
        }
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte, matching the lowercased manifest sha256; 32 digest
        // bytes give 64 characters.
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static boolean write(File target, byte[] bytes) {
        File temporary = new File(target.getPath() + ".part");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.getFD().sync();
        } catch (Exception e) {
            return false;
        }
        // The target is replaced only by this rename, so a half-written file is never read as the
        // active manifest.
        return temporary.renameTo(target);
    }

    /** Keeps the offset between the server's clock and the device's, so eligibility uses server time. */
    static final class TimeAuthority {
        private TimeAuthority() {}

        static void update(Context context, long serverEpochSeconds) {
            // Stored in milliseconds: server time 1000 s while the device reads 995000 ms stores
            // 5000.
            prefs(context).edit().putLong("offset_ms", serverEpochSeconds * 1000L - System.currentTimeMillis()).apply();
        }

        static long nowSeconds(Context context) {
            // Before any update the offset defaults to 0, so plain device time is used.
            return (System.currentTimeMillis() + prefs(context).getLong("offset_ms", 0L)) / 1000L;
        }

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("soldalor_painel_time", Context.MODE_PRIVATE);
        }
    }
}
