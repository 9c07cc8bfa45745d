package br.com.soldalor.painel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The media manifest of the panel backend. The JSON it was read from is kept, so the cache can
 * save the active manifest as it came.
 */
final class MediaManifest {
    String version = "";
    String orientation = "auto";
    int lojaId = 0;
    final List<Item> items = new ArrayList<>();
    JSONObject json;

    static final class Item {
        int id;
        String title = "";
        /** "video", or an image type. */
        String type = "";
        /** How long an image shows; a video's expected length. */
        int seconds = 8;
        /** Relative URLs resolve against the panel API base. */
        String url = "";
        String sha256 = "";
        long size = 0L;
        /** Epoch seconds of the time window; 0 leaves that side open. */
        long startEpoch = 0L;
        long endEpoch = 0L;
    }

    static MediaManifest fromJson(JSONObject data) throws Exception {
        MediaManifest out = new MediaManifest();
        out.json = data;
        out.version = data.optString("versao", "");
        out.orientation = data.optString("orientacao", "auto");
        out.lojaId = data.optInt("loja_id", 0);
        JSONArray media = data.optJSONArray("midias");
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject m = media.getJSONObject(i);
            Item item = new Item();
            item.id = m.optInt("id", 0);
            item.title = m.optString("titulo", "");
            item.type = m.optString("tipo", "imagem");
            item.seconds = Math.max(1, m.optInt("segundos", 8));
            item.url = m.optString("url", "");
            item.sha256 = m.optString("sha256", "").toLowerCase();
            item.size = m.optLong("tamanho", 0L);
            item.startEpoch = m.optLong("inicio", 0L);
            item.endEpoch = m.optLong("fim", 0L);
            out.items.add(item);
        }
        return out;
    }
}
