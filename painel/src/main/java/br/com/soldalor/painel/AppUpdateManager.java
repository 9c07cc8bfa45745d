package br.com.soldalor.painel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Asks the panel backend for the newest release, downloads and validates its APK in app-private
 * storage, and hands it to Android's installer. The prepared release is remembered in private
 * SharedPreferences, so a validated APK is not downloaded again.
 */
final class AppUpdateManager {
    private static final String PREFS = "soldalor_painel_update";
    private static final String APK_NAME = "update.apk";

    static final class CheckResult {
        boolean revoked = false;
        boolean ready = false;
        boolean downloadedNow = false;
        int versionCode = 0;
        String versionName = "";
        String sha256 = "";
        File apk;
        String message = "";
    }

    static final class InstallResult {
        final String state;
        final String message;
        InstallResult(String state, String message) {
            this.state = state;
            this.message = message;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;

    AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs on a background thread: it does network and file work.
     */
    CheckResult checkAndPrepare(String token, String deviceUid) {
        CheckResult out = new CheckResult();
        if (token == null || token.trim().isEmpty()) { out.message = "sem token"; return out; }
        PainelApi.ApiResult r = PainelApi.update(token, deviceUid);
        if (r.revoked()) { out.revoked = true; out.message = r.message; return out; }
        if (!r.ok) { out.message = r.message; return out; }
        JSONObject release = r.json.optJSONObject("release");
        int code = release == null ? 0 : release.optInt("versao_code", 0);
        if (code <= PainelApi.APP_CODE) { out.message = "atualizado"; return out; }
        String sha = release.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
        // An APK already prepared for this same release is reused without downloading it again.
        CheckResult prepared = loadPrepared();
        if (prepared.ready && prepared.versionCode == code && prepared.sha256.equals(sha)) return prepared;
        out.versionCode = code;
        out.versionName = release.optString("versao_nome", "");
        File target = new File(context.getFilesDir(), APK_NAME);
        File temporary = new File(context.getFilesDir(), APK_NAME + ".part");
        try {
            if (!MediaCache.fetch(release.optString("url", ""), temporary).equals(sha)) {
                temporary.delete();
                out.message = "APK recebido não confere com o sha256 da release " + out.versionName + ".";
                return out;
            }
            if (target.exists() && !target.delete()) throw new Exception("APK anterior não pôde ser removido");
            if (!temporary.renameTo(target)) throw new Exception("APK não pôde ser salvo");
        } catch (Exception e) {
            temporary.delete();
            out.message = "Falha ao baixar atualização: " + (e.getMessage() == null ? "erro local" : e.getMessage());
            return out;
        }
        prefs.edit()
            .putString("apk_path", target.getAbsolutePath())
            .putInt("versao_code", code)
            .putString("versao_nome", out.versionName)
            .putString("sha256", sha)
            .commit();
        out.ready = true;
        out.downloadedNow = true;
        out.sha256 = sha;
        out.apk = target;
        return out;
    }

    CheckResult loadPrepared() {
        CheckResult out = new CheckResult();
        File apk = new File(prefs.getString("apk_path", ""));
        int code = prefs.getInt("versao_code", 0);
        String sha = prefs.getString("sha256", "");
        try {
            if (code > PainelApi.APP_CODE && apk.isFile() && !sha.isEmpty() && sha.equals(sha256(apk))) {
                out.ready = true;
                out.versionCode = code;
                out.versionName = prefs.getString("versao_nome", "");
                out.sha256 = sha;
                out.apk = apk;
                return out;
            }
        } catch (Exception ignored) {
        }
        out.message = "sem atualização preparada";
        return out;
    }

    InstallResult requestInstall(Activity activity, CheckResult prepared) {
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
                // The settings screen is opened once per prepared release; later calls only wait.
                if (prepared.sha256.equals(prefs.getString("permission_sha256", ""))) {
                    return new InstallResult("permission_waiting", "Aguardando permissão para instalar apps desconhecidos.");
                }
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + packageName));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(settings);
                prefs.edit().putString("permission_sha256", prepared.sha256).commit();
                return new InstallResult("permission_opened", "Permita a instalação de apps desconhecidos para o SoldaLor Painel.");
            }
            PackageInstaller installer = pm.getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(prepared.apk);
                     OutputStream out = session.openWrite("painel.apk", 0, prepared.apk.length())) {
                    copy(in, out);
                    session.fsync(out);
                }
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // Android S+ requires a mutable PendingIntent, since the installer fills in the status.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                Intent status = new Intent(packageName + ".UPDATE_STATUS").setPackage(packageName);
                PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, status, flags);
                // The installer answers on this broadcast; its confirmation screen is opened from it. The
                // first answer, of any status, unregisters the receiver, so a failed session leaves none
                // behind to open a later session's screen a second time.
                BroadcastReceiver answer = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent result) {
                        c.unregisterReceiver(this);
                        Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (result.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION || confirm == null) return;
                        c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                };
                IntentFilter filter = new IntentFilter(status.getAction());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(answer, filter, Context.RECEIVER_NOT_EXPORTED);
                else context.registerReceiver(answer, filter);
                session.commit(pending.getIntentSender());
            }
            return new InstallResult("installer_launched", "Instalador Android aberto para confirmação.");
        } catch (Exception e) {
            return new InstallResult("error", "Falha ao abrir instalador: " + (e.getMessage() == null ? "erro local" : e.getMessage()));
        }
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return MediaCache.hex(digest.digest());
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }
}
