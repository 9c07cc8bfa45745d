/*
 * Grants a web page's request for camera, microphone or other resources only when it comes over
 * https from MainActivity.HOST, with the host compared ignoring case; any other origin is denied.
 */
package br.com.soldalor.garcom;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public class GarcomChromeClient extends WebChromeClient {
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Uri origin = request.getOrigin();
        if ("https".equals(origin.getScheme()) && MainActivity.HOST.equalsIgnoreCase(origin.getHost())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }
}
