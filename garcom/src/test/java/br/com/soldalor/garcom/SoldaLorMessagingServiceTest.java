package br.com.soldalor.garcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoldaLorMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SoldaLorMessagingService service =
            Robolectric.buildService(SoldaLorMessagingService.class).create().get();

    private WebView openPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
    }

    private String js(WebView web) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void onNewTokenStoresTrimmedTokenAndHandsItToPage() {
        SharedPreferences prefs = app.getSharedPreferences("soldalor_garcom_native", 0);
        service.onNewToken("   ");
        assertFalse(prefs.contains("push_token"));

        service.onNewToken("  tok\"1  ");
        assertEquals("tok\"1", prefs.getString("push_token", null));
        WebView web = openPage();
        assertNull(js(web));
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertTrue(js(web).contains("\"tok\\\"1\""));

        service.onNewToken(" tok2 ");
        assertTrue(js(web).contains("\"tok2\""));
    }

    @Test
    public void onMessageReceivedPostsByTypeOpensSanitizedUrlAndReachesPage() {
        WebView web = openPage();
        service.onMessageReceived(message("chamado_garcom", "/garcom/mesa/12"));
        assertTrue(js(web).contains("\"type\":\"chamado_garcom\""));
        Notification call = posted().get(0);
        assertOpens(call, SoldaLorMessagingService.CHANNEL_CALL, "mesa/12");

        service.onMessageReceived(message("pedido_pronto", "https://outro.example/"));
        assertTrue(js(web).contains("\"type\":\"pedido_pronto\""));
        List<Notification> all = posted();
        assertEquals(2, all.size());
        assertOpens(all.get(all.get(0) == call ? 1 : 0), SoldaLorMessagingService.CHANNEL_ORDER, "");
    }

    private static void assertOpens(Notification n, String channel, String page) {
        assertEquals(channel, n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://restaurante-app.example/garcom/" + page, tap.getStringExtra("soldalor_url"));
    }

    @Test
    public void showTestNotificationChamadoPostsOnCallChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SoldaLorMessagingService.showTestNotification(app, "chamado");
        assertEquals(SoldaLorMessagingService.CHANNEL_CALL, posted().get(0).getChannelId());
    }

    private static RemoteMessage message(String type, String url) {
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("title", "Mesa 12");
        b.putString("body", "Cliente chamando");
        b.putString("url", url);
        b.putString("tag", type);
        return new RemoteMessage(b);
    }
}
