package br.com.soldalor.garcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://restaurante-app.example";

    @Test
    public void loadsWaiterPageOrSanitizedIntentUrl() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = c.get().findViewById(R.id.webView);
        assertEquals(SITE + "/garcom/", shadowOf(web).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(SoldaLorMessagingService.CHANNEL_CALL));
        assertNotNull(nm.getNotificationChannel(SoldaLorMessagingService.CHANNEL_ORDER));
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, askPermission(web, SITE + "/garcom/"));
        assertEquals("negado", askPermission(web, "https://outro.example/"));
        assertEquals("negado", askPermission(web, "http://restaurante-app.example/"));

        c.newIntent(new Intent().putExtra("soldalor_url", "/garcom/mesa/12"));
        assertEquals(SITE + "/garcom/mesa/12", shadowOf(web).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("soldalor_url", SITE + "/garcom/pedidos"));
        assertEquals(SITE + "/garcom/pedidos", shadowOf(web).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("soldalor_url", "https://outro.example/garcom/"));
        assertEquals(SITE + "/garcom/", shadowOf(web).getLastLoadedUrl());

        Intent start = new Intent().putExtra("soldalor_url", "http://restaurante-app.example/x");
        MainActivity other = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertEquals(SITE + "/garcom/", shadowOf((WebView) other.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static String askPermission(WebView web, String origin) {
        String[] answer = {null};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = resources[0]; }
            @Override public void deny() { answer[0] = "negado"; }
        });
        return answer[0];
    }
}
