package br.com.soldalor.garcom;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public class GarcomChromeClient extends WebChromeClient {
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.grant(request.getResources());
    }
}
