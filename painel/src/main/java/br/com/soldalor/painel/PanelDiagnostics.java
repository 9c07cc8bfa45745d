/*
 * Keeps the panel's health record in two places. Counters, the last failure and update progress
 * persist in a private SharedPreferences file. App start and the last runtime and manifest syncs
 * are held in memory as elapsedRealtime marks. The constructor first reconciles the stored app
 * version with the running build. After that, the mark methods record events as they happen, and
 * telemetry reads both stores into one JSON snapshot. A single "last failure" slot is shared by
 * every area. The "update" area also drives a separate set of update-failure fields, which several
 * methods clear together with that slot.
 */
package br.com.soldalor.painel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

final class PanelDiagnostics {
    private static final String PREF = "soldalor_panel_diag_2d2";
    private static final String K_LAST_FAILURE = "last_failure";
    private static final String K_LAST_FAILURE_AREA = "last_failure_area";

    private static final String K_UPDATE_STATE = "update_state";
    private static final String K_UPDATE_TARGET_CODE = "update_target_code";
    private static final String K_UPDATE_TARGET_VERSION = "update_target_version";
    private static final String K_UPDATE_LAST_SUCCESS_CODE = "update_last_success_code";
    private static final String K_UPDATE_LAST_SUCCESS_VERSION = "update_last_success_version";
    private static final String K_UPDATE_LAST_MESSAGE = "update_last_message";
    private static final String K_UPDATE_FAILURE_ACTIVE = "update_failure_active";
    private static final String K_UPDATE_FAILURE = "update_failure";
    private static final String K_WATCHDOG = "watchdog_total";
    private static final String K_OUTAGES = "network_outages_total";
    private static final String K_LAST_APP_VERSION = "diag_last_app_version";
    private static final String K_LAST_APP_CODE = "diag_last_app_code";

    private final SharedPreferences prefs;
    private final long appStartedElapsed;
    /**
     * Zero means "not synced since this process started"; putAge reports that as null.
     */
    private long lastRuntimeSyncElapsed = 0L;
    private long lastManifestSyncElapsed = 0L;
    /**
     * Starts true, so the first failed heartbeat after launch counts as a new outage.
     */
    private boolean heartbeatWasOnline = true;

    PanelDiagnostics(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        appStartedElapsed = SystemClock.elapsedRealtime();
        reconcileRunningVersion();
    }

    /**
     * Example: stored code 41 with running code 42 counts as a version change. State becomes
     * "instalada", the last success becomes 42, the target is cleared and the update failure flags
     * are reset. A missing stored version, as on first run, is handled the same way. The stored
     * version and code are rewritten on every start.
     */
    private void reconcileRunningVersion() {
        String oldVersion = prefs.getString(K_LAST_APP_VERSION, "");
        int oldCode = prefs.getInt(K_LAST_APP_CODE, 0);
        boolean firstRun = oldVersion == null || oldVersion.trim().isEmpty();
        boolean versionChanged = oldCode != PainelApi.APP_CODE || !PainelApi.APP_VERSION.equals(oldVersion);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(K_LAST_APP_VERSION, PainelApi.APP_VERSION)
                .putInt(K_LAST_APP_CODE, PainelApi.APP_CODE);

        // Primeira execução ou versão diferente da última registrada: a instalação
        // ocorreu, então o estado de atualização passa a instalado e a falha de
        // atualização pendente é limpa.
        if (versionChanged || firstRun) {
            editor.putString(K_UPDATE_STATE, "instalada")
                    .putInt(K_UPDATE_LAST_SUCCESS_CODE, PainelApi.APP_CODE)
                    .putString(K_UPDATE_LAST_SUCCESS_VERSION, PainelApi.APP_VERSION)
                    .putInt(K_UPDATE_TARGET_CODE, 0)
                    .putString(K_UPDATE_TARGET_VERSION, "")
                    .putString(K_UPDATE_LAST_MESSAGE, "Aplicativo iniciou após instalação/atualização.")
                    .putBoolean(K_UPDATE_FAILURE_ACTIVE, false)
                    .putString(K_UPDATE_FAILURE, "");
            String area = prefs.getString(K_LAST_FAILURE_AREA, "");
            String lastFailure = prefs.getString(K_LAST_FAILURE, "");
            // Only a last failure that belongs to the update area is cleared; failures from other
            // areas survive the version change.
            if ("update".equals(area) || (lastFailure != null && lastFailure.startsWith("update:"))) {
                editor.putString(K_LAST_FAILURE, "").putString(K_LAST_FAILURE_AREA, "");
            }
        }
        editor.apply();
    }

    void markRuntimeSync() { lastRuntimeSyncElapsed = SystemClock.elapsedRealtime(); }
    void markManifestSync() { lastManifestSyncElapsed = SystemClock.elapsedRealtime(); }

    /**
     * Area is cut to 40 characters and detail to 190, then joined as "area: detail" and cut to
     * 230. With both empty, nothing is written. Example: area "update", detail "hash" gives
     * "update: hash". That is the "update:" prefix the clearing code looks for, and it also puts
     * the update state into "falha".
     */
    void markFailure(String area, String detail) {
        String cleanArea = clean(area, 40);
        String cleanDetail = clean(detail, 190);
        String message = cleanArea.isEmpty() ? cleanDetail : cleanArea + ": " + cleanDetail;
        if (message.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit()
                .putString(K_LAST_FAILURE, clean(message, 230))
                .putString(K_LAST_FAILURE_AREA, cleanArea);
        if ("update".equals(cleanArea)) {
            editor.putString(K_UPDATE_STATE, "falha")
                    .putBoolean(K_UPDATE_FAILURE_ACTIVE, true)
                    .putString(K_UPDATE_FAILURE, cleanDetail)
                    .putString(K_UPDATE_LAST_MESSAGE, cleanDetail);
        }
        editor.apply();
    }

    /**
     * The shared slot is cleared only when it holds this area's failure. For "update", the
     * update-failure flags are cleared even when the slot holds another area's failure.
     */
    void clearActiveFailure(String area) {
        String cleanArea = clean(area, 40);
        String currentArea = prefs.getString(K_LAST_FAILURE_AREA, "");
        String currentFailure = prefs.getString(K_LAST_FAILURE, "");
        SharedPreferences.Editor editor = prefs.edit();
        if (cleanArea.equals(currentArea) || ("update".equals(cleanArea) && currentFailure != null && currentFailure.startsWith("update:"))) {
            editor.putString(K_LAST_FAILURE, "").putString(K_LAST_FAILURE_AREA, "");
        }
        if ("update".equals(cleanArea)) {
            editor.putBoolean(K_UPDATE_FAILURE_ACTIVE, false).putString(K_UPDATE_FAILURE, "");
        }
        editor.apply();
    }

    /**
     * A negative target code is stored as 0, which telemetry reports as null.
     */
    void markUpdateState(String state, int targetCode, String targetVersion, String message) {
        String cleanState = clean(state, 40);
        String cleanTargetVersion = clean(targetVersion, 100);
        String cleanMessage = clean(message, 230);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(K_UPDATE_STATE, cleanState)
                .putInt(K_UPDATE_TARGET_CODE, Math.max(0, targetCode))
                .putString(K_UPDATE_TARGET_VERSION, cleanTargetVersion)
                .putString(K_UPDATE_LAST_MESSAGE, cleanMessage);
        // "falha" raises the update failure using the message. The listed progress and success
        // states clear both the update failure and an update-owned last failure. Any other state
        // leaves the failure fields unchanged.
        if ("falha".equals(cleanState)) {
            editor.putBoolean(K_UPDATE_FAILURE_ACTIVE, true).putString(K_UPDATE_FAILURE, cleanMessage);
        } else if ("atualizado".equals(cleanState) || "instalada".equals(cleanState)
                || "apk_validado".equals(cleanState) || "aguardando_confirmacao".equals(cleanState)
                || "aguardando_permissao".equals(cleanState)) {
            editor.putBoolean(K_UPDATE_FAILURE_ACTIVE, false).putString(K_UPDATE_FAILURE, "");
            String area = prefs.getString(K_LAST_FAILURE_AREA, "");
            String lastFailure = prefs.getString(K_LAST_FAILURE, "");
            if ("update".equals(area) || (lastFailure != null && lastFailure.startsWith("update:"))) {
                editor.putString(K_LAST_FAILURE, "").putString(K_LAST_FAILURE_AREA, "");
            }
        }
        editor.apply();
    }

    /**
     * An outage is counted only on the change from online to offline. The sequence ok, fail, fail,
     * ok, fail adds 2. Every failure still overwrites the shared slot under area "rede".
     */
    void markHeartbeatResult(boolean online, String errorMessage) {
        if (online) {
            heartbeatWasOnline = true;
            return;
        }
        if (heartbeatWasOnline) {
            int total = prefs.getInt(K_OUTAGES, 0);
            prefs.edit().putInt(K_OUTAGES, safeIncrement(total)).apply();
        }
        heartbeatWasOnline = false;
        markFailure("rede", errorMessage == null || errorMessage.trim().isEmpty() ? "heartbeat sem resposta" : errorMessage);
    }

    /**
     * Bumps the persistent counter and overwrites the shared failure slot with area "watchdog".
     */
    void markWatchdogRecovery(String reason) {
        int total = prefs.getInt(K_WATCHDOG, 0);
        prefs.edit()
                .putInt(K_WATCHDOG, safeIncrement(total))
                .putString(K_LAST_FAILURE, clean("watchdog: " + reason, 230))
                .putString(K_LAST_FAILURE_AREA, "watchdog")
                .apply();
    }

    /**
     * Missing inputs give fixed defaults: zeros, "idle", or null age. If any put throws, the catch
     * returns the keys filled so far rather than failing the caller. Uptimes are whole seconds
     * since boot and since construction.
     */
    JSONObject telemetry(MediaCache.Stats cacheStats, MediaManifest manifest, RuntimeState state, LocalMediaPlayer.HealthSnapshot health) {
        JSONObject telemetry = new JSONObject();
        try {
            long now = SystemClock.elapsedRealtime();
            telemetry.put("device_uptime_seg", Math.max(0L, now / 1000L));
            telemetry.put("app_uptime_seg", Math.max(0L, (now - appStartedElapsed) / 1000L));

            if (cacheStats != null) {
                telemetry.put("cache_midias", cacheStats.cached);
                telemetry.put("cache_total", cacheStats.total);
                telemetry.put("cache_bytes", cacheStats.bytes);
                telemetry.put("playlist_itens", cacheStats.eligible);
            } else {
                telemetry.put("cache_midias", 0);
                telemetry.put("cache_total", 0);
                telemetry.put("cache_bytes", 0);
                telemetry.put("playlist_itens", 0);
            }
            telemetry.put("manifest_versao", manifest == null ? "" : clean(manifest.version, 100));
            telemetry.put("runtime_versao", state == null ? "" : clean(state.version, 100));

            if (health != null) {
                telemetry.put("player_estado", clean(health.state, 50));
                telemetry.put("midia_atual_id", health.mediaId);
                telemetry.put("midia_atual_titulo", clean(health.mediaTitle, 180));
                telemetry.put("midia_atual_tipo", clean(health.mediaType, 30));
                // Unlike the sync ages, an unknown last-progress time is reported as 0 rather than
                // null.
                telemetry.put("ultima_troca_age_seg", ageSeconds(now, health.lastProgressElapsed));
            } else {
                telemetry.put("player_estado", "idle");
                telemetry.put("midia_atual_id", 0);
                telemetry.put("midia_atual_titulo", "");
                telemetry.put("midia_atual_tipo", "");
                telemetry.put("ultima_troca_age_seg", JSONObject.NULL);
            }

            putAge(telemetry, "runtime_sync_age_seg", now, lastRuntimeSyncElapsed);
            putAge(telemetry, "manifest_sync_age_seg", now, lastManifestSyncElapsed);

            telemetry.put("watchdog_recuperacoes", prefs.getInt(K_WATCHDOG, 0));
            telemetry.put("quedas_rede_total", prefs.getInt(K_OUTAGES, 0));
            String failure = prefs.getString(K_LAST_FAILURE, "");
            // A non-blank player error takes the place of the stored last failure in ultima_falha.
            if (health != null && health.lastError != null && !health.lastError.trim().isEmpty()) {
                failure = "player: " + health.lastError;
            }
            telemetry.put("ultima_falha", clean(failure, 230));
            telemetry.put("update_estado", clean(prefs.getString(K_UPDATE_STATE, ""), 40));
            int targetCode = prefs.getInt(K_UPDATE_TARGET_CODE, 0);
            // A stored 0 means no target, so it is sent as JSON null rather than 0.
            if (targetCode > 0) telemetry.put("update_target_code", targetCode);
            else telemetry.put("update_target_code", JSONObject.NULL);
            telemetry.put("update_target_version", clean(prefs.getString(K_UPDATE_TARGET_VERSION, ""), 100));

            int lastSuccessCode = prefs.getInt(K_UPDATE_LAST_SUCCESS_CODE, 0);
            if (lastSuccessCode > 0) telemetry.put("update_last_success_code", lastSuccessCode);
            else telemetry.put("update_last_success_code", JSONObject.NULL);
            telemetry.put("update_last_success_version", clean(prefs.getString(K_UPDATE_LAST_SUCCESS_VERSION, ""), 100));
            telemetry.put("update_last_message", clean(prefs.getString(K_UPDATE_LAST_MESSAGE, ""), 230));

            boolean failureActive = prefs.getBoolean(K_UPDATE_FAILURE_ACTIVE, false);
            telemetry.put("update_failure_active", failureActive);
            // The stored failure text is sent only while the failure flag is set; otherwise the
            // field is empty.
            telemetry.put("update_failure", failureActive ? clean(prefs.getString(K_UPDATE_FAILURE, ""), 230) : "");
        } catch (Exception ignored) {
        }
        return telemetry;
    }

    /**
     * Gives null for a mark that was never set (0) or that lies after now. Example: now=125000 ms
     * and mark=65000 ms give 60.
     */
    private static void putAge(JSONObject telemetry, String key, long now, long elapsed) throws Exception {
        if (elapsed <= 0L || elapsed > now) telemetry.put(key, JSONObject.NULL);
        else telemetry.put(key, Math.max(0L, (now - elapsed) / 1000L));
    }

    private static long ageSeconds(long now, long elapsed) {
        if (elapsed <= 0L || elapsed > now) return 0L;
        return Math.max(0L, (now - elapsed) / 1000L);
    }

    /**
     * Tabs also become spaces, and runs of spaces collapse to one before cutting. For example,
     * "a\n\nb" becomes "a b".
     */
    private static String clean(String value, int max) {
        if (value == null) return "";
        String s = value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
        while (s.contains("  ")) s = s.replace("  ", " ");
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Stops at Integer.MAX_VALUE - 1 and stays there, so persisted counters never wrap negative.
     */
    private static int safeIncrement(int value) {
        return value >= Integer.MAX_VALUE - 1 ? value : value + 1;
    }
}
