/*
 * Exercises AppUpdateManager against the backend stub. Each test pairs for a new token, publishes
 * a release through setRelease, and checks the manager's results: the download, the SHA-256 check,
 * reuse of an APK already prepared on disk, and the permission steps leading to the installer. A
 * fresh manager is made for each call, so whatever carries over between calls must come from the
 * app's storage.
 */
package br.com.soldalor.painel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.soldalor.stubs.PainelBackendStub;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    /**
     * The bytes are arbitrary. When setRelease gets a null sha256, the stub hashes these exact
     * bytes, so they verify.
     */
    private final byte[] apk = "apk painel 31".getBytes();
    private PainelBackendStub stub;
    private String token;

    @Before public void setUp() throws Exception {
        stub = PainelTestSupport.startBackend();
        // Pairs with the shared code. The device id "dev-1" is passed again to every check so that
        // it matches.
        token = PainelApi.pair(PainelTestSupport.CODE, "dev-1").json.getString("token");
    }

    @After public void tearDown() { stub.stop(); }

    /**
     * A new instance each time, so a test passes only if the prepared state is found again on
     * disk, as after a restart.
     */
    private AppUpdateManager manager() { return new AppUpdateManager(RuntimeEnvironment.getApplication()); }

    @Test public void newerReleaseIsPreparedThenInstalledOncePermitted() throws Exception {
        stub.setRelease(31, "1.3.12", apk, null);
        AppUpdateManager.CheckResult r = manager().checkAndPrepare(token, "dev-1");
        assertTrue(r.message, r.ready);
        assertTrue(r.downloadedNow);
        assertEquals(31, r.versionCode);
        assertEquals("1.3.12", r.versionName);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the permission, the first request opens the unknown-sources settings screen. The
        // next one still lacks it and reports permission_waiting. Once the shadow grants it, the
        // third request launches the installer.
        assertEquals("permission_opened", manager().requestInstall(activity, r).state);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("permission_waiting", manager().requestInstall(activity, r).state);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AppUpdateManager.InstallResult installed = manager().requestInstall(activity, r);
        assertEquals(installed.message, "installer_launched", installed.state);
    }

    @Test public void preparedApkIsReusedAndFoundAfterRestart() throws Exception {
        stub.setRelease(31, "1.3.12", apk, null);
        assertEquals("sem atualização preparada", manager().loadPrepared().message);
        assertTrue(manager().checkAndPrepare(token, "dev-1").downloadedNow);
        AppUpdateManager.CheckResult again = manager().checkAndPrepare(token, "dev-1");
        assertTrue(again.ready);
        assertFalse(again.downloadedNow);
        // Counts downloads of the APK path in the stub's log: the second check reuses the file, so
        // there is only one.
        assertEquals(1, stub.requests.stream().filter(p -> p.endsWith("painel.apk")).count());

        AppUpdateManager.CheckResult prepared = manager().loadPrepared();
        assertTrue(prepared.ready);
        assertEquals(31, prepared.versionCode);
        assertEquals("1.3.12", prepared.versionName);
    }

    @Test public void shaMismatchIsNotReady() throws Exception {
        // A declared sha256 that differs from the APK's hash, so the downloaded file fails
        // verification.
        stub.setRelease(31, "1.3.12", apk, "00".repeat(32));
        AppUpdateManager.CheckResult r = manager().checkAndPrepare(token, "dev-1");
        assertFalse(r.ready);
        assertFalse(r.message.isEmpty());
        assertFalse(manager().loadPrepared().ready);
    }

    @Test public void noNewerReleaseIsUpToDate() throws Exception {
        // The first check runs against whatever release the stub loaded at start. A release whose
        // code equals PainelApi.APP_CODE is not newer, so it gives "atualizado" and not ready.
        assertEquals("atualizado", manager().checkAndPrepare(token, "dev-1").message);
        stub.setRelease(PainelApi.APP_CODE, "1.3.11", apk, null);
        AppUpdateManager.CheckResult r = manager().checkAndPrepare(token, "dev-1");
        assertEquals("atualizado", r.message);
        assertFalse(r.ready);
    }
}
