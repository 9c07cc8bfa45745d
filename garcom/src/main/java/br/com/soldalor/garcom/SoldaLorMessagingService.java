/*
 * Receives Firebase push messages and token refreshes for the waiter app. Each token is stored in
 * private preferences and passed to MainActivity. Each message becomes a high-importance system
 * notification and is also forwarded to MainActivity. Messages of type "chamado_garcom" use the
 * call channel, with its own sound and a longer vibration; every other type uses the order
 * channel. Channels are created on demand before each notification, and tapping one reopens
 * MainActivity with the URL in the "soldalor_url" extra; test notifications follow the same path
 * with fixed text.
 */
package br.com.soldalor.garcom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class SoldaLorMessagingService extends FirebaseMessagingService {

    /**
     * ensureChannel never alters a channel that already exists, so changing the sound or vibration
     * for a channel only takes effect under a new id.
     */
    public static final String CHANNEL_CALL = "soldalor_garcom_chamados_v1";
    public static final String CHANNEL_ORDER = "soldalor_garcom_pedidos_v1";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Blank or whitespace-only tokens are ignored; the token is trimmed before it is stored
        // and forwarded.
        if (token != null && !token.trim().isEmpty()) {
            getSharedPreferences("soldalor_garcom_native", MODE_PRIVATE)
                    .edit()
                    .putString("push_token", token.trim())
                    .apply();

            MainActivity.deliverNewToken(token.trim());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A fresh map means a null message or null data still yields an empty map, so every field
        // below falls back to its default.
        Map<String, String> data = new HashMap<>();

        if (remoteMessage != null && remoteMessage.getData() != null) {
            data.putAll(remoteMessage.getData());
        }

        String title = value(data, "title", "SoldaLor Garçom");
        String body = value(data, "body", "Há uma nova atualização no salão.");
        String type = value(data, "type", "soldalor_garcom");
        String urlRaw = value(data, "url", "/garcom/");
        String tag = value(data, "tag", "");
        // If sanitizeGarcomUrl rejects the URL by returning null, the fixed waiter URL is used, so
        // the notification always has a target.
        String url = MainActivity.sanitizeGarcomUrl(urlRaw);
        if (url == null) url = MainActivity.WAITER_URL;

        showNotification(this, title, body, type, url, tag);
        MainActivity.deliverNativeMessage(data);
    }

    /**
     * Returns the trimmed value, or the fallback when the key is missing, null or blank; for
     * example "  Mesa 4 " gives "Mesa 4", while "   " gives the fallback.
     */
    private String value(Map<String, String> data, String key, String fallback) {
        String raw = data != null ? data.get(key) : null;
        if (raw == null || raw.trim().isEmpty()) return fallback;
        return raw.trim();
    }

    public static void ensureNotificationChannels(Context context) {
        // Channels exist only from API 26; older devices get their sound and vibration per
        // notification in showNotification.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Vibration arrays start with a delay of 0 and then alternate on and off in milliseconds:
        // three buzz-buzz-long groups separated by 260 ms pauses for calls, and two short double
        // pulses for orders.
        ensureChannel(
                context,
                nm,
                CHANNEL_CALL,
                "Chamados de mesa",
                "Alertas quando um cliente chama o garçom.",
                R.raw.alerta_terminal_chamado,
                new long[]{0, 220, 100, 220, 100, 320, 260, 220, 100, 220, 100, 320, 260, 220, 100, 220, 100, 320}
        );

        ensureChannel(
                context,
                nm,
                CHANNEL_ORDER,
                "Pedidos do salão",
                "Alertas de novo pedido e pedido pronto para servir.",
                R.raw.alerta_terminal_pronto,
                new long[]{0, 180, 80, 180, 220, 180, 80, 180}
        );
    }

    private static void ensureChannel(
            Context context,
            NotificationManager nm,
            String channelId,
            String name,
            String description,
            int rawSoundRes,
            long[] vibrationPattern
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel existing = nm.getNotificationChannel(channelId);
        // An existing channel is returned untouched, so calling this on every notification is
        // cheap and keeps the user's own channel settings.
        if (existing != null) return;

        // Builds an android.resource URI from the package name and the raw resource id.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawSoundRes);
        NotificationChannel ch = new NotificationChannel(
                channelId,
                name,
                NotificationManager.IMPORTANCE_HIGH
        );

        ch.setDescription(description);
        ch.enableVibration(true);
        ch.setVibrationPattern(vibrationPattern);
        ch.setSound(
                sound,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    public static void showNotification(
            Context context,
            String title,
            String body,
            String type,
            String url,
            String tag
    ) {
        if (context == null) return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        ensureNotificationChannels(context);

        // Only the exact type "chamado_garcom" selects the call channel; the default
        // "soldalor_garcom" and any unknown type fall to the order channel.
        boolean callTable = "chamado_garcom".equals(type);
        String channelId = callTable ? CHANNEL_CALL : CHANNEL_ORDER;

        int rawSound = callTable ? R.raw.alerta_terminal_chamado : R.raw.alerta_terminal_pronto;

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawSound);

        // Repeats the channel patterns because before API 26 they must be set on the builder
        // itself.
        long[] vibration = callTable
                ? new long[]{0, 220, 100, 220, 100, 320, 260, 220, 100, 220, 100, 320, 260, 220, 100, 220, 100, 320}
                : new long[]{0, 180, 80, 180, 220, 180, 80, 180};

        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("soldalor_url", url);
        // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity receives the intent instead of a
        // new instance being stacked on top.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code comes from hashing tag|url|type, so distinct combinations get separate
        // PendingIntents, while a repeated combination reuses one and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                (tag + "|" + url + "|" + type).hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;

        // From API 26 the channel controls importance, sound and vibration; the builder only names
        // the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
            //noinspection deprecation
            builder.setPriority(Notification.PRIORITY_MAX);
            //noinspection deprecation
            builder.setSound(sound);
            //noinspection deprecation
            builder.setVibrate(vibration);
        }

        builder.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        // On API 33 and above, a missing POST_NOTIFICATIONS grant makes the method return silently
        // after building.
        boolean canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;

        if (!canNotify) return;

        // An empty or null tag falls back to the type; for example, type "pedido_pronto_mesa"
        // gives "soldalor-pedido_pronto_mesa".
        String notificationTag = tag != null && !tag.isEmpty()
                ? tag
                : "soldalor-" + type;

        // Mixing in the current time gives repeated notifications with the same tag different ids,
        // so they stack instead of replacing each other.
        int id = (notificationTag + "|" + System.currentTimeMillis()).hashCode();
        nm.notify(notificationTag, id, builder.build());
    }

    public static void showTestNotification(Context context, String kind) {
        if (context == null) return;

        // Matches "chamado" in any letter case for the call channel; any other kind, including
        // null, tests the order channel.
        boolean call = "chamado".equalsIgnoreCase(kind);
        String type = call ? "chamado_garcom" : "pedido_pronto_mesa";

        showNotification(
                context,
                call ? "Teste · Chamar garçom" : "Teste · Pedido pronto",
                "Se você ouviu o som e sentiu a vibração, este canal está configurado corretamente.",
                type,
                MainActivity.WAITER_URL,
                "diagnostico-" + type
        );
    }

}
