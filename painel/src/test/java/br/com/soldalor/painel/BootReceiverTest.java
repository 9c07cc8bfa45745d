/*
 * Checks that BootReceiver ignores actions other than BOOT_COMPLETED, whether delivered as a
 * system broadcast or by a direct onReceive call. On boot it starts MainActivity and schedules an
 * alarm.
 */
package br.com.soldalor.painel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test public void bootStartsThePanelAndSetsTheRetryAlarmOtherActionsDoNothing() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // Broadcasts are delivered through the main looper, so it is idled before checking that no
        // activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
