/*
 * Runs MainActivity for a fixed stretch of wall-clock time, moving Robolectric's paused main
 * looper forward at the same pace so that the app's delayed work and real HTTP replies progress
 * together. It logs a line only when the visible texts or the player's health change, and
 * afterwards draws the decor view into a bitmap. The backend is stopped at the end only if this
 * run started it.
 */
package br.com.soldalor.painel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import br.com.soldalor.stubs.AndroidKeyStoreStub;
import br.com.soldalor.stubs.PainelBackendStub;

/**
 * The start: does the host's part under Robolectric. Starts the backend stand-in (or uses one
 * already running), types the pairing code and presses "Parear Painel", then runs the main looper
 * in real time, printing what the screen shows, and saves a screenshot to target/painel-start.png.
 * mvn -B -q -pl painel test -Dtest=PainelStart -Dpainel.code=12345678 -Dpainel.seconds=40
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PainelStart {
    @Test public void start() throws Exception {
        PainelBackendStub backend = null;
        try {
            // The port comes from PainelApi.BASE_URL so the app and the server meet. The backend's
            // own code (painel.backend.code) is set apart from the typed one (painel.code), so a
            // wrong code can be tried on purpose.
            backend = new PainelBackendStub(new File(System.getProperty("stubs.dir"), "painel-backend"),
                System.getProperty("painel.backend.code", "12345678")).start(URI.create(PainelApi.BASE_URL).getPort());
        } catch (BindException e) {
            // A taken port is read as a server already listening there; backend stays null, so the
            // final stop is skipped and that server is left running.
            System.out.println("[start] usando o backend que já está em " + PainelApi.BASE_URL);
        }
        // Installed before the activity is built, so the provider is registered by the time the
        // app's code first runs in this sandbox.
        AndroidKeyStoreStub.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Child 0 of the content frame is the app's root. Its child 1 is the pairing form, whose
        // child 3 is the code field and child 4 the button; MainActivityTest relies on the same
        // positions.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup pairing = (ViewGroup) root.getChildAt(1);
        // A hidden form means the app did not ask for pairing, so nothing is typed and the loop
        // only watches.
        if (pairing.getVisibility() == View.VISIBLE) {
            String code = System.getProperty("painel.code", "12345678");
            System.out.println("[start] digitando o código " + code + " e pressionando Parear Painel");
            ((EditText) pairing.getChildAt(3)).setText(code);
            pairing.getChildAt(4).performClick();
        }
        String shown = "";
        // With painel.seconds=40 the end is 40 × 1000 = 40 000 ms after now; the 1000L keeps the
        // product a long.
        long end = System.currentTimeMillis() + Integer.getInteger("painel.seconds", 40) * 1000L;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Each pass sleeps 100 ms of real time and then idles 100 ms of looper time, so timers
            // posted with delays run at roughly real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The player is read through reflection on every pass, so a renamed field fails here
            // at run time.
            LocalMediaPlayer.HealthSnapshot health = ((LocalMediaPlayer) PainelTestSupport.field(activity, "player")).health();
            String now = "tela: " + PainelTestSupport.texts(root).toString().replace('\n', '|') + "\n        mídia: " + health.state + " #" + health.mediaId + " " + health.mediaTitle;
            // shown starts empty, so the first state is always printed; after that an unchanged
            // screen prints nothing instead of ten lines a second.
            if (!now.equals(shown)) System.out.println("[start] " + (shown = now));
        }
        View decor = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so the bitmap takes the decor view's laid-out size from the
        // 960 by 540 dp landscape qualifiers.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/painel-start.png");
        // PNG is lossless, so the quality 100 has no effect. The path is relative to the working
        // directory, and FileOutputStream throws if target/ is missing there.
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("[start] captura de tela: " + png.getAbsolutePath());
        // The lifecycle is wound down before the backend stops, so the app's last calls still find
        // a server.
        controller.pause().stop().destroy();
        if (backend != null) backend.stop();
    }
}
