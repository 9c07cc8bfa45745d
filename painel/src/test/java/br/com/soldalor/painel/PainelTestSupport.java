package br.com.soldalor.painel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.soldalor.stubs.AndroidKeyStoreStub;
import br.com.soldalor.stubs.PainelBackendStub;

/** Shared by the painel tests: the backend stand-in on the port surefire names, and looper waits. */
final class PainelTestSupport {
    static final String CODE = "12345678";

    static PainelBackendStub startBackend() throws Exception {
        AndroidKeyStoreStub.install();
        return new PainelBackendStub(new File(System.getProperty("stubs.dir"), "painel-backend"), CODE).start(18089);
    }

    /** Runs the main looper, and its delayed work step by step, until the condition holds. */
    static void until(BooleanSupplier condition, Duration step) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
            if (!step.isZero()) shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        if (!condition.getAsBoolean()) fail("condição não atingida");
    }

    static void until(BooleanSupplier condition) throws InterruptedException { until(condition, Duration.ZERO); }

    /** The texts of the visible TextViews under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** A private field, for the few places where the tests reach inside the app. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
