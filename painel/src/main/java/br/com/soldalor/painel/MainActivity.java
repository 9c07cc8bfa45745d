/*
 * Runs a full-screen, landscape-locked activity that shows either a numeric pairing form or, once
 * a token is stored, a native panel with a local media player. Five self-rescheduling runnables on
 * the main-thread handler drive the work: heartbeat, runtime, watchdog, remote command poll and
 * update check. Each reads the token on the UI thread, makes its network call on a single-thread
 * executor and posts the result to a handle method, which picks the next delay. A successful
 * heartbeat triggers a throttled manifest sync, and a revoked reply on any channel clears the
 * credentials, cancels every loop and returns to the pairing form.
 */
package br.com.soldalor.painel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import br.com.soldalor.painel.PainelApi.ApiResult;

/**
 * Cliente oficial do Painel Eu Pedi.
 * Loop: heartbeat → runtime → manifesto/cache → player local.
 */
public class MainActivity extends Activity {
  /**
   * Every loop runnable and result handler runs on the main thread through this handler. Fields
   * such as runtimeState and lastManifestAttempt are therefore only touched from that thread;
   * activeManifest is the exception.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Heartbeat, runtime and pairing calls share this single thread. They run one at a time in
   * submission order, so a slow request delays the others.
   */
  private final ExecutorService net = Executors.newSingleThreadExecutor();
  /**
   * Manifest fetching and cache sync run here, apart from the heartbeat thread, so a long sync
   * does not hold up heartbeats or runtime polls.
   */
  private final ExecutorService netMedia = Executors.newSingleThreadExecutor();
  private final ExecutorService netUpdate = Executors.newSingleThreadExecutor();
  /**
   * Command polls and their acknowledgements share this thread, so an ack and a poll never run at
   * the same time.
   */
  private final ExecutorService netCommand = Executors.newSingleThreadExecutor();
  private FrameLayout root;
  private LinearLayout pairingView;
  private EditText codeInput;
  private TextView pairingStatus;
  private NativePanelView nativePanel;
  private LocalMediaPlayer player;
  private RuntimeState runtimeState;
  /**
   * Written on the netMedia worker in syncManifest and read on the UI thread, hence volatile.
   */
  private volatile MediaManifest activeManifest;
  private MediaCache mediaCache;
  private AppUpdateManager appUpdateManager;
  private PanelDiagnostics diagnostics;
  /**
   * Checked at the start of every loop and handler, so anything still queued after onDestroy does
   * nothing.
   */
  private volatile boolean destroyed = false;
  /**
   * Wall-clock millis of the last manifest request. Starting at 0 lets the first successful
   * heartbeat sync at once.
   */
  private long lastManifestAttempt = 0L;

  /**
   * With no token, this shows the pairing form and ends without rescheduling. Otherwise
   * handleHeartbeat sets the next run.
   */
  private final Runnable heartbeatLoop = new Runnable() {
    @Override public void run() {
      if (destroyed) return;
      String token = SecurePrefs.loadToken(MainActivity.this);
      if (token.isEmpty()) { showPairing("Digite o código de 8 números gerado no Master."); return; }
      // Cache, player and diagnostic snapshots are taken here on the UI thread, so the worker
      // sends the values as they were at this moment.
      MediaCache.Stats currentCache = mediaCache.stats(activeManifest);
      LocalMediaPlayer.HealthSnapshot currentPlayer = player == null ? null : player.health();
      final JSONObject diagnostic = diagnostics == null ? new JSONObject() :
          diagnostics.telemetry(currentCache, activeManifest, runtimeState, currentPlayer);
      final String currentStatus = mediaCache.status(activeManifest);
      net.execute(() -> {
        ApiResult r = PainelApi.heartbeat(token, SecurePrefs.deviceUid(MainActivity.this), currentStatus, diagnostic);
        ui.post(() -> {
          // A revoked reply is not recorded as a heartbeat result; handleHeartbeat tears the
          // session down instead.
          if (diagnostics != null && !r.revoked()) diagnostics.markHeartbeatResult(r.ok, r.message);
          handleHeartbeat(r);
        });
      });
    }
  };

  /**
   * Only handleRuntime reschedules this loop, so a missing token stops it until a start method
   * posts it again.
   */
  private final Runnable runtimeLoop = new Runnable() {
    @Override public void run() {
      if (destroyed) return;
      String token = SecurePrefs.loadToken(MainActivity.this);
      if (token.isEmpty()) return;
      net.execute(() -> {
        ApiResult r = PainelApi.runtime(token, SecurePrefs.deviceUid(MainActivity.this));
        ui.post(() -> handleRuntime(r));
      });
    }
  };

  /**
   * Ticks the player every 15 s. A non-null notice means the player recovered from a fault.
   */
  private final Runnable watchdogLoop = new Runnable() {
    @Override public void run() {
      if (destroyed) return;
      String token = SecurePrefs.loadToken(MainActivity.this);
      if (!token.isEmpty() && player != null) {
        String notice = player.watchdogTick();
        if (notice != null && diagnostics != null) {
          diagnostics.markWatchdogRecovery(notice);
          // Moves the next heartbeat to 1.5 s so the recovery reaches telemetry quickly. Removing
          // the callback first keeps only one pending heartbeat.
          ui.removeCallbacks(heartbeatLoop);
          ui.postDelayed(heartbeatLoop, 1500L);
        }
      }
      // Rescheduled even without a token or player, so the watchdog keeps ticking until paused or
      // destroyed.
      scheduleWatchdog();
    }
  };

  /**
   * Polls for one remote command. handleRemoteCommand, or the ack it sends, picks the next poll
   * time.
   */
  private final Runnable commandLoop = new Runnable() {
    @Override public void run() {
      if (destroyed) return;
      String token = SecurePrefs.loadToken(MainActivity.this);
      if (token.isEmpty()) return;
      netCommand.execute(() -> {
        ApiResult r = PainelApi.commandNext(token, SecurePrefs.deviceUid(MainActivity.this));
        ui.post(() -> handleRemoteCommand(r));
      });
    }
  };

  /**
   * The "verificando" state is recorded before the request, so telemetry shows a check in progress
   * while the worker runs.
   */
  private final Runnable updateLoop = new Runnable() {
    @Override public void run() {
      if (destroyed) return;
      String token = SecurePrefs.loadToken(MainActivity.this);
      if (token.isEmpty() || appUpdateManager == null) return;
      if (diagnostics != null) diagnostics.markUpdateState("verificando", 0, "", "Consultando Central de Atualizações.");
      netUpdate.execute(() -> {
        AppUpdateManager.CheckResult result = appUpdateManager.checkAndPrepare(token, SecurePrefs.deviceUid(MainActivity.this));
        ui.post(() -> handleUpdateCheck(result));
      });
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    enterImmersive();
    buildUi();
    mediaCache = new MediaCache(this);
    // The last cached manifest is loaded before any network call, so the player can start offline.
    activeManifest = mediaCache.loadActive();
    runtimeState = RuntimeState.load(this);
    diagnostics = new PanelDiagnostics(this);
    appUpdateManager = new AppUpdateManager(this);
    // applyOrientation locks landscape whatever value it is given, and refreshes the panel when a
    // saved runtime state exists.
    applyOrientation(runtimeState != null ? runtimeState.orientation :
        (activeManifest != null ? activeManifest.orientation : "horizontal"));
    nativePanel.setRuntime(runtimeState, false);
    // The player is created even when unpaired, so a later successful pairing can call
    // player.start() directly.
    player = new LocalMediaPlayer(this, nativePanel.mediaHost(), mediaCache);
    if (activeManifest != null) player.setManifest(activeManifest);
    // Without a token, onCreate stops here and no loop is started.
    if (SecurePrefs.loadToken(this).isEmpty()) { showPairing("Digite o código de 8 números gerado no Master."); return; }
    showPlayer();
    player.start();
    // onResume follows onCreate and starts the same loops again. Each start method removes the
    // pending copy first, so only one instance of each loop is queued.
    startHeartbeatNow();
    startRuntimeNow();
    startWatchdogNow();
    startUpdateCheckSoon();
    startCommandPollingNow();
  }

  /**
   * The panel and the pairing form both fill the same FrameLayout; the visibility set by
   * showPlayer and showPairing decides which one is seen.
   */
  private void buildUi() {
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);
    nativePanel = new NativePanelView(this);
    root.addView(nativePanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    pairingView = new LinearLayout(this);
    pairingView.setOrientation(LinearLayout.VERTICAL);
    pairingView.setGravity(Gravity.CENTER);
    pairingView.setPadding(dp(48), dp(36), dp(48), dp(36));
    pairingView.setBackgroundColor(Color.rgb(6, 26, 46));
    root.addView(pairingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    TextView mark = text("SoldaLor Painel", 36, true, Color.rgb(22, 199, 232));
    pairingView.addView(mark, lp(0, dp(18)));
    TextView title = text("Vincular este Painel", 28, true, Color.WHITE);
    pairingView.addView(title, lp(0, dp(10)));
    TextView subtitle = text("No Master, abra Painéis → Ver Painel → Liberar novo pareamento e digite abaixo o código temporário.", 18, false, Color.rgb(175,192,211));
    subtitle.setGravity(Gravity.CENTER);
    pairingView.addView(subtitle, lp(0, dp(28)));

    codeInput = new EditText(this);
    codeInput.setSingleLine(true);
    codeInput.setTextColor(Color.WHITE);
    codeInput.setHintTextColor(Color.rgb(120, 145, 170));
    codeInput.setHint("8 números");
    codeInput.setTextSize(30);
    codeInput.setGravity(Gravity.CENTER);
    codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    // The length filter caps input at the same 8 digits pairDevice requires.
    codeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
    codeInput.setPadding(dp(18), dp(16), dp(18), dp(16));
    codeInput.setBackgroundColor(Color.rgb(11, 41, 70));
    LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(dp(420), dp(74));
    codeLp.bottomMargin = dp(16);
    pairingView.addView(codeInput, codeLp);

    Button pair = button("Parear Painel");
    pair.setOnClickListener(v -> pairDevice());
    LinearLayout.LayoutParams btn = new LinearLayout.LayoutParams(dp(420), dp(64));
    btn.bottomMargin = dp(18);
    pairingView.addView(pair, btn);

    pairingStatus = text("", 16, false, Color.rgb(175,192,211));
    pairingStatus.setGravity(Gravity.CENTER);
    pairingView.addView(pairingStatus, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView footer = text("SoldaLor Painel • PAINEL-4V-H5 • v1.3.11", 14, false, Color.rgb(120,145,170));
    footer.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    footLp.topMargin = dp(36);
    pairingView.addView(footer, footLp);
  }

  private void pairDevice() {
    // Every non-digit is stripped before the check, so "1234-5678" becomes "12345678" and passes.
    String code = codeInput.getText().toString().replaceAll("\\D+", "");
    if (code.length() != 8) { setPairStatus("Digite exatamente os 8 números do código.", true); return; }
    setPairStatus("Validando código...", false);
    // Input is disabled while the request is in flight to stop a second submission. It is
    // re-enabled first thing when the result arrives.
    codeInput.setEnabled(false);
    net.execute(() -> {
      ApiResult r = PainelApi.pair(code, SecurePrefs.deviceUid(this));
      ui.post(() -> {
        codeInput.setEnabled(true);
        if (!r.ok) { setPairStatus(r.message.isEmpty() ? "Não foi possível parear." : r.message, true); return; }
        try {
          JSONObject data = r.json;
          String token = data.optString("token", "");
          if (token.isEmpty()) throw new Exception("token ausente");
          int newStoreId = data.optInt("loja_id", 0);
          SharedPreferences prefs = getPreferences(MODE_PRIVATE);
          int previousStoreId = prefs.getInt("last_store_id", 0);
          // Local cache and runtime state are wiped only when both store ids are positive and
          // differ. Previous 12 and new 15 wipes; previous 0 (first pairing) or new 0 keeps
          // everything.
          if (previousStoreId > 0 && newStoreId > 0 && previousStoreId != newStoreId) {
            mediaCache.clearAll();
            RuntimeState.clear(this);
            runtimeState = null;
          }
          // The token is saved only after any wipe, so a store change never leaves old content
          // under a new token.
          SecurePrefs.saveToken(this, token);
          // Stores 0 when the reply has no loja_id, which disables the store-change check on the
          // next pairing.
          getPreferences(MODE_PRIVATE).edit().putInt("last_store_id", newStoreId).apply();
          codeInput.setText("");
          setPairStatus("Painel pareado. Sincronizando conteúdo...", false);
          applyOrientation(data.optString("orientacao", "auto"));
          showPlayer();
          // From here on, the same start sequence as onCreate brings the paired panel to life
          // without restarting the activity.
          player.start();
          startHeartbeatNow();
          startRuntimeNow();
          startWatchdogNow();
          startUpdateCheckSoon();
          startCommandPollingNow();
        } catch (Exception e) {
          // Any failure while saving undoes the token, so the device stays unpaired rather than
          // half paired.
          SecurePrefs.clearToken(this);
          setPairStatus("O vínculo não pôde ser salvo.", true);
        }
      });
    });
  }

  /**
   * Always reschedules unless revoked, so the heartbeat keeps running after failed calls as well.
   */
  private void handleHeartbeat(ApiResult r) {
    if (destroyed) return;
    if (r.revoked()) { revokeLocal(); return; }
    if (r.ok) {
      applyOrientation(r.json.optString("orientacao", "auto"));
      long now = System.currentTimeMillis();
      // Throttles manifest syncs to one per 30 s. At now=0 after launch, 0 - 0 >= 30000 is false
      // only if the clock is near zero, so the first success syncs; a heartbeat 31 s later syncs
      // again.
      if (now - lastManifestAttempt >= 30000L) { lastManifestAttempt = now; syncManifest(); }
    }
    // 30 s between heartbeats; scheduleHeartbeat never goes below 10 s.
    scheduleHeartbeat(30);
  }

  /**
   * On failure, marks the panel offline and retries at the known sync interval. On success,
   * replaces and saves the runtime state and reschedules at its syncSeconds.
   */
  private void handleRuntime(ApiResult r) {
    if (destroyed) return;
    if (r.revoked()) { revokeLocal(); return; }
    if (!r.ok) {
      nativePanel.setOnline(false);
      if (diagnostics != null) diagnostics.markFailure("runtime", r.message);
      // Falls back to 5 s before any runtime state exists; scheduleRuntime raises anything under 3
      // s to 3 s, e.g. syncSeconds 1 gives 3 s.
      scheduleRuntime(runtimeState != null ? runtimeState.syncSeconds : 5); return;
    }
    try {
      RuntimeState next = RuntimeState.fromJson(r.json);
      // Only a positive server epoch updates the time authority, so a reply without server time
      // leaves it alone.
      if (next.serverEpochSeconds > 0L) MediaCache.TimeAuthority.update(this, next.serverEpochSeconds);
      // The state counts as changed when there was none before or the version string differs; only
      // then is showPlayer called.
      boolean changed = runtimeState == null || !next.version.equals(runtimeState.version);
      runtimeState = next; runtimeState.save(this);
      if (diagnostics != null) diagnostics.markRuntimeSync();
      // The store id is kept current from runtime replies, so pairDevice can later detect a store
      // change.
      getPreferences(MODE_PRIVATE).edit().putInt("last_store_id", runtimeState.lojaId).apply();
      applyOrientation(runtimeState.orientation);
      nativePanel.setRuntime(runtimeState, true);
      if (changed) showPlayer();
      scheduleRuntime(runtimeState.syncSeconds);
    } catch (Exception e) {
      nativePanel.setOnline(false);
      if (diagnostics != null) diagnostics.markFailure("runtime", e.getMessage());
      // A reply that cannot be parsed or saved retries in 5 s, whatever syncSeconds was before.
      scheduleRuntime(5);
    }
  }


  /**
   * Everything inside the executor, including the cache sync and the activeManifest swap, runs on
   * the netMedia worker. Only view and player calls are posted back to the UI thread.
   */
  private void syncManifest() {
    String token = SecurePrefs.loadToken(this);
    if (token.isEmpty()) return;
    netMedia.execute(() -> {
      ApiResult r = PainelApi.manifest(token, SecurePrefs.deviceUid(MainActivity.this));
      // Revocation is posted to the UI thread because revokeLocal touches views and handler
      // callbacks.
      if (r.revoked()) { ui.post(this::revokeLocal); return; }
      if (!r.ok) {
        if (diagnostics != null) diagnostics.markFailure("manifesto", r.message);
        return;
      }
      try {
        MediaManifest incoming = MediaManifest.fromJson(r.json);
        MediaCache.SyncResult result = mediaCache.sync(incoming);
        // activeManifest is swapped only when the cache reports success and returns a manifest.
        // Otherwise the player keeps the previous one.
        if (result.ok && result.manifest != null) {
          if (diagnostics != null) diagnostics.markManifestSync();
          String previous = activeManifest == null ? "" : activeManifest.version;
          activeManifest = result.manifest;
          getPreferences(MODE_PRIVATE).edit().putInt("last_store_id", activeManifest.lojaId).apply();
          // Compares against the version held before the swap. An empty previous version (nothing
          // cached) counts as changed.
          final boolean changed = !activeManifest.version.equals(previous);
          // The schedule is refreshed on every successful sync, but the player is restarted only
          // when the manifest version changed.
          ui.post(() -> { applyOrientation(activeManifest.orientation); player.setManifest(activeManifest); player.refreshSchedule(); showPlayer(); if (changed) player.start(); });
        } else if (diagnostics != null) {
          diagnostics.markFailure("cache", result.message);
        }
      } catch (Exception e) {
        if (diagnostics != null) diagnostics.markFailure("manifesto", e.getMessage());
      }
    });
  }


  /**
   * Handles at most one command per poll. Except for malformed, failed or empty replies, the next
   * poll is scheduled by ackRemoteCommand after the ack is sent.
   */
  private void handleRemoteCommand(ApiResult result) {
    if (destroyed || result == null) return;
    if (result.revoked()) { revokeLocal(); return; }
    if (!result.ok) { scheduleCommandPolling(20); return; }
    JSONObject command = result.json.optJSONObject("command");
    if (command == null) {
      // With no pending command, the server's poll_seconds is used (default 12), then clamped to 8
      // to 30 s.
      scheduleCommandPolling(result.json.optInt("poll_seconds", 12));
      return;
    }
    long id = command.optLong("id", 0L);
    String uid = command.optString("uid", "");
    String type = command.optString("type", "");
    // A command with a non-positive id or a uid not exactly 32 characters long is dropped without
    // an ack, and polling retries in 20 s.
    if (id <= 0L || uid.length() != 32) {
      scheduleCommandPolling(20);
      return;
    }
    // Ids at or below the last executed one are acked as executed without running again, which
    // makes redelivery idempotent.
    if (id <= SecurePrefs.lastRemoteCommandId(this)) {
      ackRemoteCommand(id, uid, "executed", "Confirmação idempotente: ação já executada neste Box.");
      return;
    }
    // Unknown types leave executed false and are acked as failed with an explanatory message.
    boolean executed = false;
    String message;
    try {
      if ("sync_now".equals(type)) {
        startRuntimeNow();
        syncManifest();
        startHeartbeatNow();
        executed = true;
        message = "Sincronização imediata solicitada ao runtime, mídias e telemetria.";
      } else if ("restart_player".equals(type)) {
        if (player == null) throw new Exception("player indisponível");
        player.stop();
        if (activeManifest != null) player.setManifest(activeManifest);
        player.start();
        startHeartbeatNow();
        executed = true;
        message = "Player reiniciado sem apagar o cache local.";
      } else if ("check_update".equals(type)) {
        // Replaces any pending update check with an immediate run.
        ui.removeCallbacks(updateLoop);
        ui.post(updateLoop);
        executed = true;
        message = "Verificação imediata de atualização solicitada.";
      } else {
        message = "Tipo de ação remota não reconhecido pelo App.";
      }
    } catch (Exception e) {
      message = "Falha ao executar ação: " +
          (e.getMessage() == null ? "erro local" : e.getMessage());
    }
    // Only executed commands advance the stored id, so a later delivery of a failed or unknown
    // command's id is not treated as already done.
    if (executed) SecurePrefs.saveLastRemoteCommandId(this, id);
    ackRemoteCommand(id, uid, executed ? "executed" : "failed", message);
  }

  /**
   * After the ack call returns, the next poll is set 12 s out, whatever the ack outcome.
   */
  private void ackRemoteCommand(long id, String uid, String status, String message) {
    String token = SecurePrefs.loadToken(this);
    if (token.isEmpty()) return;
    netCommand.execute(() -> {
      PainelApi.commandAck(token, SecurePrefs.deviceUid(MainActivity.this), id, uid, status, message);
      ui.post(() -> scheduleCommandPolling(12));
    });
  }

  /**
   * Every path except revocation ends by scheduling the next check in 300 s.
   */
  private void handleUpdateCheck(AppUpdateManager.CheckResult result) {
    if (destroyed || result == null) return;
    if (result.revoked) { revokeLocal(); return; }
    if (result.ready && appUpdateManager != null) {
      if (diagnostics != null) diagnostics.markUpdateState("apk_validado", result.versionCode, result.versionName,
          result.downloadedNow ? "APK baixado e validado com sucesso." : "APK preparado validado com sucesso.");
      handleInstallState(appUpdateManager.requestInstall(this, result), result.versionCode, result.versionName);
    } else if ("atualizado".equals(result.message)) {
      if (diagnostics != null) {
        diagnostics.markUpdateState("atualizado", 0, "", "Nenhuma release superior à instalada.");
        diagnostics.clearActiveFailure("update");
      }
    } else if (result.message != null && !result.message.isEmpty() && !"sem atualização preparada".equals(result.message)) {
      if (diagnostics != null && !"sem token".equals(result.message)) diagnostics.markFailure("update", result.message);
    }
    scheduleUpdateCheck(300);
  }

  /**
   * Maps installer states onto diagnostic update states. Any state not listed here is left
   * unrecorded.
   */
  private void handleInstallState(AppUpdateManager.InstallResult result, int versionCode, String versionName) {
    if (diagnostics == null || result == null) return;
    if ("error".equals(result.state)) {
      diagnostics.markFailure("update", result.message);
    } else if ("permission_opened".equals(result.state) || "permission_waiting".equals(result.state)) {
      diagnostics.markUpdateState("aguardando_permissao", versionCode, versionName, result.message);
    } else if ("installer_launched".equals(result.state)) {
      diagnostics.markUpdateState("aguardando_confirmacao", versionCode, versionName, "Instalador Android aberto para confirmação.");
    }
  }

  /**
   * The first update check waits 12 s after start or resume.
   */
  private void startUpdateCheckSoon() {
    ui.removeCallbacks(updateLoop);
    ui.postDelayed(updateLoop, 12000L);
  }

  private void scheduleUpdateCheck(int sec) {
    ui.removeCallbacks(updateLoop);
    // Never less than 60 s between checks.
    ui.postDelayed(updateLoop, Math.max(60, sec) * 1000L);
  }

  private void startCommandPollingNow() {
    ui.removeCallbacks(commandLoop);
    ui.postDelayed(commandLoop, 4000L);
  }

  private void scheduleCommandPolling(int sec) {
    ui.removeCallbacks(commandLoop);
    // Keeps the poll between 8 and 30 s: 45 becomes 30, 5 becomes 8.
    ui.postDelayed(commandLoop, Math.max(8, Math.min(30, sec)) * 1000L);
  }

  /**
   * Called on resume, so an APK already prepared and validated is offered for install again, for
   * example after returning from a permission screen.
   */
  private void resumePreparedInstallIfAllowed() {
    if (appUpdateManager == null) return;
    AppUpdateManager.CheckResult prepared = appUpdateManager.loadPrepared();
    if (prepared.ready) {
      if (diagnostics != null) diagnostics.markUpdateState("apk_validado", prepared.versionCode, prepared.versionName, "APK preparado aguardando instalação.");
      handleInstallState(appUpdateManager.requestInstall(this, prepared), prepared.versionCode, prepared.versionName);
    }
  }

  /**
   * Clears token and runtime state and cancels every loop, but keeps the media cache. Cached files
   * are only wiped by pairDevice on a store change.
   */
  private void revokeLocal() {
    SecurePrefs.clearToken(this);
    RuntimeState.clear(this);
    runtimeState = null;
    ui.removeCallbacks(heartbeatLoop);
    ui.removeCallbacks(runtimeLoop);
    ui.removeCallbacks(watchdogLoop);
    ui.removeCallbacks(updateLoop);
    ui.removeCallbacks(commandLoop);
    if (player != null) player.stop();
    nativePanel.setOnline(false);
    showPairing("Pareamento revogado pelo Master. Gere um novo código e pareie novamente.");
  }

  /**
   * showPlayer touches views directly and must run on the UI thread. showPairing posts its work,
   * so it can be called from any thread.
   */
  private void showPlayer() { pairingView.setVisibility(View.GONE); nativePanel.setVisibility(View.VISIBLE); }
  private void showPairing(String msg) { ui.post(() -> { nativePanel.setVisibility(View.GONE); pairingView.setVisibility(View.VISIBLE); setPairStatus(msg, false); codeInput.requestFocus(); }); }
  private void setPairStatus(String msg, boolean error) { pairingStatus.setText(msg == null ? "" : msg); pairingStatus.setTextColor(error ? Color.rgb(255,91,98) : Color.rgb(175,192,211)); }

  private void startHeartbeatNow() { ui.removeCallbacks(heartbeatLoop); ui.post(heartbeatLoop); }
  /**
   * A floor of 10 s keeps a small interval from flooding the server.
   */
  private void scheduleHeartbeat(int sec) { ui.removeCallbacks(heartbeatLoop); ui.postDelayed(heartbeatLoop, Math.max(10, sec) * 1000L); }
  private void startRuntimeNow() { ui.removeCallbacks(runtimeLoop); ui.post(runtimeLoop); }
  private void scheduleRuntime(int sec) { ui.removeCallbacks(runtimeLoop); ui.postDelayed(runtimeLoop, Math.max(3, sec) * 1000L); }
  /**
   * The first watchdog tick comes 15 s after start, giving the player time to begin playback.
   */
  private void startWatchdogNow() { ui.removeCallbacks(watchdogLoop); ui.postDelayed(watchdogLoop, 15000L); }
  private void scheduleWatchdog() { ui.removeCallbacks(watchdogLoop); ui.postDelayed(watchdogLoop, 15000L); }

  private void applyOrientation(String value) {
    // A tela fica sempre em paisagem; o valor recebido não altera a orientação.
    int desired = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    // The orientation is requested only when it differs, which avoids repeated requests on every
    // heartbeat and runtime reply.
    if (getRequestedOrientation() != desired) setRequestedOrientation(desired);
    if (runtimeState != null) nativePanel.setRuntime(runtimeState, networkIsOnlineVisual());
  }
  /**
   * The panel is shown as online whenever a runtime state is held, whether or not the last call
   * succeeded.
   */
  private boolean networkIsOnlineVisual() { return runtimeState != null; }

  private void enterImmersive() {
    View decor = getWindow().getDecorView();
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Sticky immersive mode is reapplied on resume, on focus gain and on the back key, since the
    // system bars can reappear.
    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /**
   * On each resume with a token, restarts the player and every loop, and retries a prepared
   * install before the next update check.
   */
  @Override protected void onResume() { super.onResume(); enterImmersive(); if (!SecurePrefs.loadToken(this).isEmpty()) { if (player != null) player.start(); startHeartbeatNow(); startRuntimeNow(); startWatchdogNow(); resumePreparedInstallIfAllowed(); startUpdateCheckSoon(); startCommandPollingNow(); } }
  /**
   * Only pending loop runs are removed; network calls already submitted still finish and post to
   * their handlers.
   */
  @Override protected void onPause() { super.onPause(); ui.removeCallbacks(heartbeatLoop); ui.removeCallbacks(runtimeLoop); ui.removeCallbacks(watchdogLoop); ui.removeCallbacks(updateLoop); ui.removeCallbacks(commandLoop); }
  /**
   * destroyed is set first so queued work exits early. removeCallbacksAndMessages(null) drops
   * every pending post, including results, and shutdownNow interrupts running network tasks.
   */
  @Override protected void onDestroy() { destroyed = true; ui.removeCallbacksAndMessages(null); if (player != null) player.stop(); net.shutdownNow(); netMedia.shutdownNow(); netUpdate.shutdownNow(); netCommand.shutdownNow(); super.onDestroy(); }
  @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) enterImmersive(); }
  /**
   * The back key is consumed so the kiosk cannot be left with it; immersive mode is reapplied
   * instead.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_BACK) { enterImmersive(); return true; } return super.onKeyDown(keyCode, event); }

  /**
   * Builds a label with the given text, size in sp, optional bold and color, used across the
   * pairing form.
   */
  private TextView text(String value, int size, boolean bold, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
  private Button button(String value) { Button b = new Button(this); b.setText(value); b.setTextSize(18); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackgroundColor(Color.rgb(12, 57, 92)); b.setFocusable(true); return b; }
  /**
   * Full-width, wrap-content params with the given top and bottom margins in pixels.
   */
  private LinearLayout.LayoutParams lp(int top, int bottom) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = top; p.bottomMargin = bottom; return p; }
  /**
   * Converts dp to pixels using screen density and rounds, e.g. dp(48) at density 2.0 gives 96 and
   * dp(420) at 1.5 gives 630.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
