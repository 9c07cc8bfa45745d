/*
 * Tests MediaCache with manifests fetched from the backend stub or built by hand. It checks that
 * synced files match their SHA-256 and become the active manifest that LocalMediaPlayer plays in
 * turn, that a mismatching file is neither kept nor made active, and that the start and end window
 * of an item is judged against the time given to TimeAuthority.
 */
package br.com.soldalor.painel;

import static br.com.soldalor.painel.PainelTestSupport.CODE;
import static br.com.soldalor.painel.PainelTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.soldalor.stubs.PainelBackendStub;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PainelBackendStub backend;

    @Before public void setUp() throws Exception { backend = PainelTestSupport.startBackend(); }

    @After public void tearDown() { backend.stop(); }

    private static String sha256(File file) throws Exception {
        // Hex-encodes with MediaCache.hex, so the strings compare in the same format as the
        // manifest's sha256.
        return MediaCache.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    /**
     * A manifest of one image with id 9, using a file the stub serves, with the given sha256 and
     * an inicio/fim window in epoch seconds.
     */
    private static MediaManifest oneItem(String sha, long start, long end) throws Exception {
        JSONObject item = new JSONObject().put("id", 9).put("tipo", "imagem").put("url", "/stub/media/01-oferta-azul.png")
            .put("sha256", sha).put("inicio", start).put("fim", end);
        return MediaManifest.fromJson(new JSONObject().put("versao", "v9").put("midias", new JSONArray().put(item)));
    }

    @Test public void syncedManifestIsCachedActiveAndPlayedInTurn() throws Exception {
        String token = PainelApi.pair(CODE, "dev-1").json.getString("token");
        MediaManifest manifest = MediaManifest.fromJson(PainelApi.manifest(token, "dev-1").json);
        MediaCache.SyncResult result = new MediaCache(context).sync(manifest);
        assertTrue(result.message, result.ok);
        // Each cached file must hash to the sha256 its item declares.
        for (MediaManifest.Item item : manifest.items) assertEquals(item.sha256, sha256(new MediaCache(context).fileFor(item)));
        MediaCache cache = new MediaCache(context);
        MediaManifest active = cache.loadActive();
        assertEquals(manifest.version, active.version);
        LocalMediaPlayer player = new LocalMediaPlayer(context, new FrameLayout(context), cache);
        player.setManifest(active);
        player.start();
        // The player is expected to show item 1 first and then item 2, following the manifest
        // order, with one second of looper time per pass for the advance.
        until(() -> player.health().mediaId == 1);
        assertEquals("01-oferta-azul", player.health().mediaTitle);
        until(() -> player.health().mediaId == 2, Duration.ofSeconds(1));
    }

    @Test public void mediaNotMatchingItsSha256IsNotKept() throws Exception {
        MediaCache cache = new MediaCache(context);
        // A start and end of 0 and 0 are passed, so only the hash decides the result.
        MediaManifest manifest = oneItem("00".repeat(32), 0, 0);
        MediaCache.SyncResult result = cache.sync(manifest);
        assertFalse(result.ok);
        assertEquals("sha256 divergente na mídia #9", result.message);
        // The rejected download leaves no file behind, and no manifest becomes active.
        assertFalse(cache.fileFor(manifest.items.get(0)).exists());
        assertNull(cache.loadActive());
    }

    @Test public void eligibilityFollowsTheServerClock() throws Exception {
        MediaCache cache = new MediaCache(context);
        // Epoch seconds, the unit of inicio and fim.
        long now = System.currentTimeMillis() / 1000L;
        String sha = sha256(new File(System.getProperty("stubs.dir"), "painel-backend/media/01-oferta-azul.png"));
        // The window opens one hour and closes three hours ahead of the device clock, so the item
        // is ineligible by local time.
        MediaManifest manifest = oneItem(sha, now + 3600, now + 10800);
        assertTrue(cache.sync(manifest).ok);
        assertTrue(cache.eligible(manifest).isEmpty());
        // The server's time is set to two hours ahead, inside 3600 to 10800, so the one item
        // becomes eligible. At 20000 s it is past the end at 10800, and the list is empty again.
        MediaCache.TimeAuthority.update(context, now + 7200);
        assertEquals(1, cache.eligible(manifest).size());
        MediaCache.TimeAuthority.update(context, now + 20000);
        assertTrue(cache.eligible(manifest).isEmpty());
        // A null manifest gives an empty list rather than an error.
        assertTrue(cache.eligible(null).isEmpty());
    }
}
