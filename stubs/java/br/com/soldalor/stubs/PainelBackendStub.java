package br.com.soldalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the panel backend (the server that commands the panels), not a rebuild of it: the
 * /api/painel_device_*.php calls of PainelApi answered from a data folder (runtime.json, media/,
 * release/) on 127.0.0.1. Admin calls while it runs: POST /stub/command?type=..., POST /stub/revoke.
 */
public final class PainelBackendStub {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> heartbeats = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> acks = Collections.synchronizedList(new ArrayList<>());
    private final File dataDir;
    private final String pairingCode;
    private final Deque<JSONObject> commands = new ArrayDeque<>();
    private HttpServer server;
    private String token;
    private long nextCommandId = 1;
    private JSONObject release;
    private byte[] releaseApk;

    public PainelBackendStub(File dataDir, String pairingCode) {
        this.dataDir = dataDir;
        this.pairingCode = pairingCode;
    }

    public PainelBackendStub start(int port) throws Exception {
        File releaseJson = new File(dataDir, "release/release.json");
        if (releaseJson.isFile()) {
            JSONObject r = new JSONObject(read(releaseJson));
            setRelease(r.getInt("versao_code"), r.getString("versao_nome"), Files.readAllBytes(new File(dataDir, "release/painel.apk").toPath()), null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }

    public synchronized String token() { return token; }

    public synchronized void revoke() { token = null; }

    public synchronized long addCommand(String type) throws Exception { addCommand(nextCommandId, type); return nextCommandId - 1; }

    /** Queues a command; an id given twice is delivered twice, as a backend retrying would. */
    public synchronized void addCommand(long id, String type) throws Exception {
        nextCommandId = Math.max(nextCommandId, id + 1);
        commands.add(new JSONObject().put("id", id).put("uid", UUID.randomUUID().toString().replace("-", "")).put("type", type));
    }

    /** A null sha256 is computed from the APK; another one is served as the backend declares it. */
    public synchronized void setRelease(int code, String name, byte[] apk, String sha256) throws Exception {
        releaseApk = apk;
        release = new JSONObject().put("versao_code", code).put("versao_nome", name).put("url", "/stub/release/painel.apk")
            .put("sha256", sha256 != null ? sha256 : sha256(apk)).put("tamanho", apk.length);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
            if (path.startsWith("/stub/media/")) { send(ex, 200, Files.readAllBytes(new File(dataDir, "media/" + new File(path).getName()).toPath())); return; }
            if (path.equals("/stub/release/painel.apk")) { send(ex, 200, releaseApk()); return; }
            if (path.equals("/stub/command")) { json(ex, 200, ok().put("id", addCommand(ex.getRequestURI().getQuery().replace("type=", "")))); return; }
            if (path.equals("/stub/revoke")) { revoke(); json(ex, 200, ok()); return; }
            if (path.equals("/api/painel_device_pair.php")) { pair(ex, body); return; }
            String sent = ex.getRequestHeaders().getFirst("X-SoldaLor-Panel-Token");
            if (sent == null || !sent.equals(token())) { json(ex, 401, new JSONObject().put("sucesso", false).put("revogado", true).put("erro", "Token inválido ou revogado.")); return; }
            switch (path) {
                case "/api/painel_device_heartbeat.php":
                    heartbeats.add(body);
                    System.out.println("[backend] heartbeat: " + body.optString("mensagem") + " " + body.optJSONObject("telemetria"));
                    json(ex, 200, ok().put("orientacao", runtimeJson().optString("orientacao", "horizontal")));
                    return;
                case "/api/painel_device_runtime.php":
                    byte[] runtime = Files.readAllBytes(new File(dataDir, "runtime.json").toPath());
                    json(ex, 200, new JSONObject(new String(runtime, StandardCharsets.UTF_8)).put("sucesso", true)
                        .put("runtime_version", "rt-" + sha256(runtime).substring(0, 12)).put("server_epoch", System.currentTimeMillis() / 1000L));
                    return;
                case "/api/painel_device_manifest.php": json(ex, 200, manifest()); return;
                case "/api/painel_device_commands.php": json(ex, 200, nextCommand()); return;
                case "/api/painel_device_command_ack.php":
                    acks.add(body);
                    System.out.println("[backend] ack: " + body);
                    json(ex, 200, ok());
                    return;
                case "/api/painel_device_update.php": json(ex, 200, ok().put("release", releaseJson())); return;
                default: json(ex, 404, new JSONObject().put("sucesso", false).put("erro", "Rota desconhecida."));
            }
        } catch (Exception e) {
            send(ex, 500, ("{\"sucesso\":false,\"erro\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pair(HttpExchange ex, JSONObject body) throws Exception {
        if (!pairingCode.equals(body.optString("codigo"))) {
            json(ex, 400, new JSONObject().put("sucesso", false).put("erro", "Código de pareamento inválido ou expirado."));
            return;
        }
        String issued = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) { token = issued; }
        JSONObject runtime = runtimeJson();
        json(ex, 200, ok().put("token", issued).put("loja_id", runtime.optInt("loja_id", 1)).put("orientacao", runtime.optString("orientacao", "horizontal")));
    }

    private JSONObject manifest() throws Exception {
        File[] files = new File(dataDir, "media").listFiles(File::isFile);
        Arrays.sort(files);
        JSONArray items = new JSONArray();
        StringBuilder version = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            byte[] bytes = Files.readAllBytes(files[i].toPath());
            String sha = sha256(bytes);
            version.append(sha);
            items.put(new JSONObject().put("id", i + 1).put("titulo", name.replaceAll("\\.[^.]*$", ""))
                .put("tipo", name.matches(".*\\.(mp4|webm|mkv)$") ? "video" : "imagem").put("segundos", 8)
                .put("url", "/stub/media/" + name).put("sha256", sha).put("tamanho", bytes.length));
        }
        JSONObject runtime = runtimeJson();
        return ok().put("versao", "mf-" + sha256(version.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12))
            .put("orientacao", runtime.optString("orientacao", "horizontal")).put("loja_id", runtime.optInt("loja_id", 1)).put("midias", items);
    }

    private synchronized JSONObject nextCommand() throws Exception {
        JSONObject next = commands.poll();
        return next == null ? ok().put("poll_seconds", 12) : ok().put("command", next);
    }

    private synchronized JSONObject releaseJson() { return release; }

    private synchronized byte[] releaseApk() { return releaseApk == null ? new byte[0] : releaseApk; }

    private JSONObject runtimeJson() throws Exception { return new JSONObject(read(new File(dataDir, "runtime.json"))); }

    private static JSONObject ok() throws Exception { return new JSONObject().put("sucesso", true); }

    private static String read(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
