/*
 * Starts MainActivity after the device boots or the app is replaced. onReceive filters the
 * broadcast action, launches the activity at once, and also arms a wake-up alarm that fires the
 * same launch intent about 6.5 seconds later. Any failure to start the activity or to set the
 * alarm is swallowed.
 */
package br.com.soldalor.painel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {
    private static final int START_REQUEST = 21031;
    @Override public void onReceive(Context context, Intent intent) {
        // A null intent becomes an empty string, and a null action becomes "null" through
        // String.valueOf; neither matches a boot action, so the method returns early.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (!isBootAction(action)) return;
        // Tenta abrir a tela agora e agenda uma nova tentativa pelo AlarmManager.
        tryLaunch(context);
        try {
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a
            // repeated broadcast replaces the pending alarm instead of adding another launch.
            PendingIntent pi = PendingIntent.getActivity(context, START_REQUEST, launchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 6500L, pi);
        } catch (Exception ignored) {}
    }

    private boolean isBootAction(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
    }
    private void tryLaunch(Context context) {
        try { context.startActivity(launchIntent(context)); } catch (Exception ignored) {}
    }
    private Intent launchIntent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP with
        // SINGLE_TOP reuses an instance already at the top of the task; the extra marks the launch
        // as automatic.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("soldalor_autostart", true);
        return i;
    }
}
