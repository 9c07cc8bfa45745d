/*
 * Holds the panel's runtime settings, built from a server JSON object. fromJson applies defaults
 * and cleans up the values, and toJson writes the same keys back. That lets a file written by save
 * be read back by load into equal values. save writes a ".part" file, syncs it, then replaces the
 * target by rename or, failing that, by copy. load returns null when the file is absent or cannot
 * be read or parsed, and clear deletes both files. The fields are package-visible and mutable,
 * while the two lists are final and only ever appended to.
 */
package br.com.soldalor.painel;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuntimeState {
    /**
     * Lives in the app's private files directory; save and clear also use this name plus ".part"
     * for the temporary copy.
     */
    private static final String FILE_NAME = "runtime_active.json";

    String version = "";
    long serverEpochSeconds = 0L;
    /**
     * The default applies only to a bare instance; fromJson always clamps the value into 3..30.
     */
    int syncSeconds = 5;
    int lojaId = 0;
    String loja = "";
    String slug = "";
    String painelNome = "";
    String orientation = "auto";
    String primaryColor = "#c0392b";
    String secondaryColor = "#922b21";
    String qrData = "";
    String qrUrl = "";
    String callText = "Peça sem fila! Continue suas compras.";
    /**
     * After fromJson this list is never empty, because defaults fill it when no usable card
     * arrives.
     */
    final List<String> cards = new ArrayList<>();
    final List<String> ready = new ArrayList<>();

    static RuntimeState fromJson(JSONObject data) throws Exception {
        RuntimeState out = new RuntimeState();
        out.version = data.optString("runtime_version", "");
        out.serverEpochSeconds = data.optLong("server_epoch", 0L);
        // Clamps to 3..30: 1 becomes 3, 60 becomes 30, and a missing key gives 5.
        out.syncSeconds = Math.max(3, Math.min(30, data.optInt("sync_seconds", 5)));
        out.lojaId = data.optInt("loja_id", 0);
        out.loja = data.optString("loja", "");
        out.slug = data.optString("loja_slug", "");
        out.painelNome = data.optString("painel_nome", "");
        // Only "horizontal" and "vertical" survive, after trimming and lowercasing; " Vertical "
        // becomes "vertical" and anything else becomes "auto".
        out.orientation = normalizeOrientation(data.optString("orientacao", "auto"));
        out.qrData = data.optString("qr_data", "");
        out.qrUrl = data.optString("qr_url", "");

        JSONObject colors = data.optJSONObject("cores");
        if (colors != null) {
            // A missing key hands back the current default, and an invalid value falls back to it
            // too, so a color is replaced only by a valid "#RRGGBB".
            out.primaryColor = safeColor(colors.optString("primaria", out.primaryColor), out.primaryColor);
            out.secondaryColor = safeColor(colors.optString("secundaria", out.secondaryColor), out.secondaryColor);
        }

        JSONObject content = data.optJSONObject("conteudo");
        if (content != null) {
            // A blank or whitespace-only "chamada" keeps the default call text.
            String callText = content.optString("chamada", "").trim();
            if (!callText.isEmpty()) out.callText = callText;
            JSONArray cards = content.optJSONArray("cards");
            if (cards != null) {
                for (int i = 0; i < cards.length(); i++) {
                    // Entries are trimmed and blank ones dropped, so ["A", " ", "B"] yields two
                    // cards.
                    String card = cards.optString(i, "").trim();
                    if (!card.isEmpty()) out.cards.add(card);
                }
            }
        }
        // Covers a missing "conteudo", a missing "cards" array, and an array of only blank
        // entries.
        if (out.cards.isEmpty()) {
            out.cards.add("Escaneie o QR");
            out.cards.add("Escolha seus produtos");
            out.cards.add("Continue comprando");
            out.cards.add("Retire quando pronto");
        }

        // "prontos" sits at the top level, not under "conteudo", and toJson mirrors that; an
        // absent array leaves the list empty.
        JSONArray ready = data.optJSONArray("prontos");
        if (ready != null) {
            for (int i = 0; i < ready.length(); i++) {
                String item = ready.optString(i, "").trim();
                if (!item.isEmpty()) out.ready.add(item);
            }
        }
        return out;
    }

    /**
     * Emits every key fromJson reads, with the cleaned values, so parsing the result again gives
     * the same state; default cards are written out explicitly.
     */
    JSONObject toJson() throws Exception {
        JSONObject data = new JSONObject();
        data.put("runtime_version", version);
        data.put("server_epoch", serverEpochSeconds);
        data.put("sync_seconds", syncSeconds);
        data.put("loja_id", lojaId);
        data.put("loja", loja);
        data.put("loja_slug", slug);
        data.put("painel_nome", painelNome);
        data.put("orientacao", orientation);
        data.put("qr_data", qrData);
        data.put("qr_url", qrUrl);

        JSONObject colors = new JSONObject();
        colors.put("primaria", primaryColor);
        colors.put("secundaria", secondaryColor);
        data.put("cores", colors);

        JSONObject content = new JSONObject();
        content.put("chamada", callText);
        JSONArray cardArray = new JSONArray();
        for (String card : cards) cardArray.put(card);
        content.put("cards", cardArray);
        data.put("conteudo", content);

        JSONArray readyArray = new JSONArray();
        for (String item : ready) readyArray.put(item);
        data.put("prontos", readyArray);

        return data;
    }

    /**
     * Callers must handle null, which means no file, a failed read or invalid JSON.
     */
    static RuntimeState load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.isFile()) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            // The buffer is sized to the file length at open time; the loop continues because read
            // may return fewer bytes than asked, and stops at end of stream.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            return fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            return null;
        }
    }

    void save(Context context) {
        File target = new File(context.getFilesDir(), FILE_NAME);
        File temporary = new File(context.getFilesDir(), FILE_NAME + ".part");
        try {
            // Serializing before touching any file means a toJson failure leaves the existing
            // target unchanged.
            byte[] bytes = toJson().toString().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                // Syncing forces the bytes to storage before the temporary file takes the target's
                // place.
                output.getFD().sync();
            }
            // The old target is deleted first so the rename has a free destination; if that delete
            // fails, the old file stays as it was.
            if (target.exists() && !target.delete()) return;
            if (temporary.renameTo(target)) return;
            // Rename failed: copy the temporary file over the target instead.
            try (FileInputStream input = new FileInputStream(temporary);
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.getFD().sync();
            }
        } catch (Exception ignored) {
        }
        // Reached after the copy path or an exception; after a successful rename the method has
        // already returned.
        temporary.delete();
    }

    static void clear(Context context) {
        File target = new File(context.getFilesDir(), FILE_NAME);
        File temporary = new File(context.getFilesDir(), FILE_NAME + ".part");
        // Also removes a ".part" file left behind by an interrupted save.
        if (target.isFile()) target.delete();
        if (temporary.isFile()) temporary.delete();
    }

    private static String normalizeOrientation(String orientation) {
        // Null counts as "auto"; toLowerCase here uses the default locale.
        String value = orientation == null ? "auto" : orientation.trim().toLowerCase();
        if ("horizontal".equals(value) || "vertical".equals(value)) return value;
        return "auto";
    }

    private static String safeColor(String value, String fallback) {
        String color = value == null ? "" : value.trim();
        // Requires "#" plus exactly six hex digits, so "#fff" or "red" yield the fallback.
        if (color.matches("^#[0-9a-fA-F]{6}$")) return color;
        return fallback;
    }
}
