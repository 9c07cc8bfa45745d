package br.com.soldalor.garcom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric and plays Firebase's part:
 * mvn -B -q -pl garcom test -Dtest=GarcomStart -Dgarcom.token=... -Dgarcom.type=... -Dgarcom.title=...
 * -Dgarcom.body=... -Dgarcom.url=... -Dgarcom.tag=...
 */
@RunWith(RobolectricTestRunner.class)
public class GarcomStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        System.out.println("WebView carregou: " + web.getLastLoadedUrl());

        SoldaLorMessagingService service = Robolectric.buildService(SoldaLorMessagingService.class).create().get();
        service.onNewToken(System.getProperty("garcom.token", "token-de-exemplo"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("JavaScript (token): " + web.getLastEvaluatedJavascript());

        Bundle data = new Bundle();
        data.putString("type", System.getProperty("garcom.type", "chamado_garcom"));
        data.putString("title", System.getProperty("garcom.title", "Mesa 12"));
        data.putString("body", System.getProperty("garcom.body", "Cliente chamando o garçom."));
        data.putString("url", System.getProperty("garcom.url", "/garcom/mesa/12"));
        data.putString("tag", System.getProperty("garcom.tag", "mesa-12"));
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("JavaScript (mensagem): " + web.getLastEvaluatedJavascript());

        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notificação no canal " + n.getChannelId() + ": "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " → " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("soldalor_url"));
        }
    }
}
