/*
 * Drives MainActivity end to end on the main looper against the backend stub on its local port:
 * pairing, the runtime screen and QR, media playback, heartbeat telemetry, remote commands,
 * updates, revocation, the watchdog and an offline start. Views are found by child position rather
 * than by id, so layout order is part of what these tests assume. Each test waits through until,
 * which runs the looper until a condition holds; a step lets delayed timers such as heartbeats and
 * polls fire sooner than in real time.
 */
package br.com.soldalor.painel;

import static br.com.soldalor.painel.PainelTestSupport.CODE;
import static br.com.soldalor.painel.PainelTestSupport.field;
import static br.com.soldalor.painel.PainelTestSupport.texts;
import static br.com.soldalor.painel.PainelTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.com.soldalor.stubs.PainelBackendStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PainelBackendStub backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        backend = PainelTestSupport.startBackend();
        start();
    }

    /**
     * The activity is wound down before the backend stops, so calls made while it closes still
     * reach a server.
     */
    @After public void tearDown() { controller.pause().stop().destroy(); backend.stop(); }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Child 0 of the content frame is the app's root. Its child 0 is the panel and child 1 the
     * pairing form.
     */
    private ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    private NativePanelView panel() { return (NativePanelView) root().getChildAt(0); }
    private View pairing() { return root().getChildAt(1); }
    private List<String> screen() { return texts(root()); }

    private String pair(String code) throws Exception {
        ViewGroup form = (ViewGroup) pairing();
        ((EditText) form.getChildAt(3)).setText(code);
        ((Button) form.getChildAt(4)).performClick();
        // Waits until the code field is enabled again, which this helper takes as the end of the
        // request.
        until(() -> ((EditText) form.getChildAt(3)).isEnabled());
        // The status message is taken as the second-to-last visible text on the form, read after
        // the reply.
        return screen().get(screen().size() - 2);
    }

    /**
     * Returns the first visible ImageView in the media host, or null while no image is being
     * shown.
     */
    private ImageView shownImage() {
        FrameLayout media = panel().mediaHost();
        for (int i = 0; i < media.getChildCount(); i++) {
            View v = media.getChildAt(i);
            if (v instanceof ImageView && v.getVisibility() == View.VISIBLE) return (ImageView) v;
        }
        return null;
    }

    private JSONObject lastTelemetry() {
        // With no heartbeat yet it gives an empty object, so optInt returns 0 and the waits keep
        // polling.
        return backend.heartbeats.isEmpty() ? new JSONObject() : backend.heartbeats.get(backend.heartbeats.size() - 1).optJSONObject("telemetria");
    }

    @Test public void pairingChecksTheCodeAndStoresTheTokenOnlyOnSuccess() throws Exception {
        assertEquals(View.VISIBLE, pairing().getVisibility());
        assertTrue(screen().containsAll(List.of("Vincular este Painel", "Parear Painel")));
        // Seven digits are rejected in the app: the backend's request log stays empty.
        assertEquals("Digite exatamente os 8 números do código.", pair("1234567"));
        assertTrue(backend.requests.isEmpty());
        // The stub answers 400 with this text for any code that differs from CODE, and no token is
        // stored.
        assertEquals("Código de pareamento inválido ou expirado.", pair("87654321"));
        assertEquals("", SecurePrefs.loadToken(activity));
        pair(CODE);
        assertEquals(backend.token(), SecurePrefs.loadToken(activity));
        assertEquals(View.GONE, pairing().getVisibility());
    }

    @Test public void pairedPanelShowsRuntimeAndPlaysSyncedMediaReportedByHeartbeat() throws Exception {
        pair(CODE);
        until(() -> screen().contains("Loja Centro") && shownImage() != null);
        assertTrue(screen().containsAll(List.of("Painel Balcão", "Peça pelo QR e retire no balcão!", "● online",
            "1. Escaneie o QR\n2. Escolha seus produtos\n3. Pague pelo celular\n4. Retire quando pronto", "Prontos\nA-101   A-102   B-207")));
        assertTrue(new File(activity.getFilesDir(), "runtime_active.json").isFile());
        ImageView qr = (ImageView) ((ViewGroup) ((ViewGroup) panel().getChildAt(0)).getChildAt(1)).getChildAt(2);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        JSONObject first = lastTelemetry();
        assertTrue(first.has("app_uptime_seg"));
        // A 10-second step per pass lets the heartbeat timer fire until the telemetry counts both
        // cached media files.
        until(() -> lastTelemetry().optInt("cache_midias") == 2, Duration.ofSeconds(10));
        assertEquals(2, lastTelemetry().optInt("playlist_itens"));
        // Expects a message ending in cache:2/2 playlist:2 manifesto:<version>, with the version
        // taken from the cached active manifest.
        assertTrue(backend.heartbeats.get(backend.heartbeats.size() - 1).optString("mensagem").endsWith("cache:2/2 playlist:2 manifesto:" + new MediaCache(activity).loadActive().version));
    }

    @Test public void remoteCommandsAreAcknowledgedOnce() throws Exception {
        pair(CODE);
        // Five commands, with id 1 queued twice. The stub hands out one per poll, in order. The
        // unknown type apagar_tudo is expected to fail, and the repeated id is acknowledged as
        // executed with an idempotent result.
        backend.addCommand(1, "sync_now");
        backend.addCommand(2, "restart_player");
        backend.addCommand(3, "check_update");
        backend.addCommand(4, "apagar_tudo");
        backend.addCommand(1, "sync_now");
        // A 4-second step per pass brings the command polls forward.
        until(() -> backend.acks.size() == 5, Duration.ofSeconds(4));
        String[] status = {"executed", "executed", "executed", "failed", "executed"};
        for (int i = 0; i < 5; i++) assertEquals(status[i], backend.acks.get(i).optString("status"));
        assertTrue(backend.acks.get(4).optString("result").startsWith("Confirmação idempotente"));
        assertEquals(1, backend.acks.get(4).optLong("command_id"));
    }

    @Test public void newerReleaseIsPreparedAndItsInstallStateReachesTheHeartbeat() throws Exception {
        backend.setRelease(31, "1.3.12", "apk 31".getBytes(), null);
        pair(CODE);
        // Permission to install is never granted here, so the update state reported in the
        // heartbeat settles on aguardando_permissao.
        until(() -> "aguardando_permissao".equals(lastTelemetry().optString("update_estado")), Duration.ofSeconds(5));
        assertEquals(31, lastTelemetry().optInt("update_target_code"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void revokedTokenBringsBackThePairingScreen() throws Exception {
        pair(CODE);
        until(() -> screen().contains("Loja Centro"));
        // After revoke, every call that needs the token gets the stub's 401 marked revogado. The
        // app must then clear its token and runtime and show the form again.
        backend.revoke();
        until(() -> pairing().getVisibility() == View.VISIBLE, Duration.ofSeconds(5));
        assertTrue(screen().contains("Pareamento revogado pelo Master. Gere um novo código e pareie novamente."));
        assertEquals("", SecurePrefs.loadToken(activity));
        assertNull(RuntimeState.load(activity));
    }

    @Test public void watchdogRecoversAStalledPlayerAndReportsIt() throws Exception {
        pair(CODE);
        until(() -> shownImage() != null);
        // The player's next advance is lost, as on a stalled screen.
        Object player = field(activity, "player");
        ((Handler) field(player, "ui")).removeCallbacks((Runnable) field(player, "nextRunnable"));
        // A 2-second step per pass gives the watchdog time to see that no media has advanced.
        until(() -> lastTelemetry().optInt("watchdog_recuperacoes") == 1, Duration.ofSeconds(2));
        assertEquals("player: mídia sem avanço", lastTelemetry().optString("ultima_falha"));
    }

    @Test public void offlineStartPlaysTheCachedManifest() throws Exception {
        pair(CODE);
        until(() -> shownImage() != null && new MediaCache(activity).loadActive() != null);
        // With the server gone and the activity rebuilt, the screen can only come from the stored
        // token, the cached manifest and the runtime kept on disk, so it shows offline.
        backend.stop();
        controller.pause().stop().destroy();
        start();
        until(() -> shownImage() != null);
        assertEquals(View.GONE, pairing().getVisibility());
        assertTrue(screen().containsAll(List.of("Loja Centro", "● offline")));
    }

    @Test public void panelViewWithoutRuntimeOrQrText() throws Exception {
        NativePanelView view = new NativePanelView(activity);
        // A null runtime must be accepted. A qr_url of only a space must leave the QR image
        // hidden.
        view.setRuntime(null, false);
        RuntimeState state = RuntimeState.fromJson(new JSONObject().put("loja", "Loja Sul").put("qr_url", " "));
        view.setRuntime(state, true);
        assertTrue(texts(view).contains("Loja Sul"));
        ImageView qr = (ImageView) ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getChildAt(2);
        assertFalse(qr.getVisibility() == View.VISIBLE);
    }
}
