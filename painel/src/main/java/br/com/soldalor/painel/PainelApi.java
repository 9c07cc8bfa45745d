/*
 * Wraps each panel-server endpoint in a static method that builds a JSON body or a query string
 * and passes it to request. request makes the HTTP call and turns every outcome into an ApiResult
 * instead of throwing. Setup errors are caught in each endpoint method and transport errors inside
 * request, and both yield status 0. The device token, when given, travels in a custom header.
 * Callers decide what to do from ApiResult.ok, message and revoked().
 */
package br.com.soldalor.painel;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PainelApi {
    /**
     * Read once when the class loads. Every path passed to request begins with "/", so the
     * configured base should not end with a slash.
     */
    static final String BASE_URL = System.getProperty("painel.api.base", "https://panel-api.example");
    static final String APP_VERSION = BuildConfig.VERSION_NAME;
    static final int APP_CODE = BuildConfig.VERSION_CODE;

    private PainelApi() {}

    /**
     * Passes an empty token, so request adds no token header. This is the only call here made
     * without a token.
     */
    static ApiResult pair(String code, String deviceUid) {
        try {
            JSONObject body = new JSONObject();
            body.put("codigo", code);
            body.put("device_uid", deviceUid);
            return request("POST", "/api/painel_device_pair.php", "", body);
        } catch (Exception e) { return ApiResult.error(0, "Falha ao preparar o pareamento: " + clean(e.getMessage())); }
    }

    /**
     * Describes the device from the Build fields and the running app version. The telemetria key
     * is left out entirely when telemetry is null.
     */
    static ApiResult heartbeat(String token, String deviceUid, String status, JSONObject telemetry) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_uid", deviceUid);
            body.put("host_nome", clean(Build.HOST));
            body.put("modelo", clean(Build.MANUFACTURER + " " + Build.MODEL));
            body.put("sistema", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            body.put("app_versao", APP_VERSION);
            body.put("app_code", APP_CODE);
            String base = status == null ? "cache:iniciando" : status;
            // A null status is reported as "cache:iniciando". clean() cuts the status to 180
            // characters, so a long status loses its tail.
            body.put("mensagem", "PAINEL-4V-H5-C30 | ready-loop-3s+ready-compact-vertical+oldest-first+prontos-counterrotate+update-code-buildconfig+vertical-90-internal+qr-rebind+landscape-system+remote-actions+updater+signature-3way+jar-fallback+sha256+watchdog+offline+boot | " + clean(base));
            if (telemetry != null) body.put("telemetria", telemetry);
            return request("POST", "/api/painel_device_heartbeat.php", token, body);
        } catch (Exception e) { return ApiResult.error(0, "Falha no heartbeat: " + clean(e.getMessage())); }
    }

    /**
     * Uses GET with no body and puts the device uid, URL-encoded, in the query string.
     */
    static ApiResult manifest(String token, String deviceUid) {
        try {
            return request("GET", "/api/painel_device_manifest.php?device_uid=" + URLEncoder.encode(deviceUid, "UTF-8"), token, null);
        } catch (Exception e) { return ApiResult.error(0, "Falha ao ler conteúdo: " + clean(e.getMessage())); }
    }

    /**
     * Same request shape as manifest, but against the runtime endpoint.
     */
    static ApiResult runtime(String token, String deviceUid) {
        try {
            return request("GET", "/api/painel_device_runtime.php?device_uid=" + URLEncoder.encode(deviceUid, "UTF-8"), token, null);
        } catch (Exception e) { return ApiResult.error(0, "Falha ao sincronizar Painel: " + clean(e.getMessage())); }
    }

    /**
     * Posts only the device uid; reading any returned command from the reply JSON is up to the
     * caller.
     */
    static ApiResult commandNext(String token, String deviceUid) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_uid", deviceUid);
            return request("POST", "/api/painel_device_commands.php", token, body);
        } catch (Exception e) { return ApiResult.error(0, "Falha ao consultar ações remotas: " + clean(e.getMessage())); }
    }

    /**
     * A null result is sent as an empty string, so the result key is still present in the body.
     */
    static ApiResult commandAck(String token, String deviceUid, long commandId, String commandUid, String status, String result) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_uid", deviceUid);
            body.put("command_id", commandId);
            body.put("command_uid", commandUid);
            body.put("status", status);
            body.put("result", result == null ? "" : result);
            return request("POST", "/api/painel_device_command_ack.php", token, body);
        } catch (Exception e) { return ApiResult.error(0, "Falha ao confirmar ação remota: " + clean(e.getMessage())); }
    }

    /**
     * Sends the running build code and version name alongside the device uid.
     */
    static ApiResult update(String token, String deviceUid) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_uid", deviceUid);
            body.put("app_code", APP_CODE);
            body.put("app_versao", APP_VERSION);
            return request("POST", "/api/painel_device_update.php", token, body);
        } catch (Exception e) { return ApiResult.error(0, "Falha ao consultar atualização: " + clean(e.getMessage())); }
    }

    /**
     * Connect timeout is 12 s and read timeout 20 s. A null or blank token sends no header, and a
     * non-blank one is trimmed first. The connection is always disconnected in finally, whichever
     * path returns.
     */
    private static ApiResult request(String method, String path, String token, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "SoldaLorPainel/" + APP_VERSION);
            if (token != null && !token.trim().isEmpty()) conn.setRequestProperty("X-SoldaLor-Panel-Token", token.trim());
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The fixed length must be the UTF-8 byte count rather than the character count:
                // "ç" is one char but two bytes.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) { out.write(data); }
            }
            int code = conn.getResponseCode();
            // Status 200–399 reads the normal stream and anything else reads the error stream.
            // This lets server error bodies such as {"erro":"..."} still reach the caller.
            String text = read(code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream());
            JSONObject json;
            // An empty reply body becomes an empty JSONObject. Text that is not a JSON object
            // returns an error that keeps the real HTTP status.
            try { json = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text); }
            catch (Exception parse) { return ApiResult.error(code, "Resposta inválida do servidor."); }
            // Both conditions are needed. A 200 reply with {"sucesso":false,"erro":"x"} gives
            // ok=false with message "x". A 302 reply is read but is never ok.
            boolean ok = code >= 200 && code < 300 && json.optBoolean("sucesso", false);
            return new ApiResult(ok, code, json.optString("erro", ok ? "OK" : "Falha no servidor."), json);
        } catch (Exception e) {
            // Status 0 marks that no usable HTTP response was obtained, as with a timeout or DNS
            // failure.
            return ApiResult.error(0, clean(e.getMessage()));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * readLine strips line terminators, so the lines are joined with no separator. A null stream
     * yields "".
     */
    private static String read(InputStream source) throws Exception {
        if (source == null) return "";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        return text.toString();
    }

    /**
     * Replaces CR and LF with spaces, then cuts to 180 characters, so text can be sent in one JSON
     * string field.
     */
    private static String clean(String text) {
        if (text == null) return "";
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 180 ? clean.substring(0, 180) : clean;
    }

    /**
     * ok, status, message and json are fixed at construction. A null message or json is replaced
     * with "" or an empty object, so callers can read them without null checks.
     */
    static final class ApiResult {
        final boolean ok;
        final int status;
        final String message;
        final JSONObject json;
        ApiResult(boolean ok, int status, String message, JSONObject json) {
            this.ok = ok;
            this.status = status;
            this.message = message == null ? "" : message;
            this.json = json == null ? new JSONObject() : json;
        }
        static ApiResult error(int status, String message) {
            return new ApiResult(false, status, message, new JSONObject());
        }
        /**
         * Revoked means HTTP 401/403 or a "revogado" flag from the server. A status-0 error has an
         * empty json, so it never counts as revoked.
         */
        boolean revoked() {
            return status == 401 || status == 403 || json.optBoolean("revogado", false);
        }
    }
}
