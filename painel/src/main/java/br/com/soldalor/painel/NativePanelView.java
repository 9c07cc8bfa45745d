/*
 * Builds the panel's whole layout in code: a horizontal row splits its width 7 to 3 between a
 * media frame, handed out through mediaHost for other code to fill, and a side column hidden until
 * setRuntime receives a state. setRuntime fills that column's texts and colors from the state and
 * redraws the QR only for a new URL. The online badge floats over the top right of both and is set
 * by setOnline, which the constructor and every setRuntime call invoke.
 */
package br.com.soldalor.painel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The panel screen: the media area on the left and, once a runtime exists, the store's side
 * column (call text, cards, QR code and ready orders) on the right, with the online mark on top.
 */
final class NativePanelView extends FrameLayout {
    private final FrameLayout media;
    private final LinearLayout side;
    private final TextView store;
    private final TextView panelName;
    private final ImageView qr;
    private final TextView call;
    private final TextView cards;
    private final TextView ready;
    private final TextView online;
    /**
     * Text the QR was last drawn for; null at first, so the first state always draws it.
     */
    private String qrText;

    NativePanelView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        LinearLayout row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        media = new FrameLayout(context);
        // Zero width with weight 7 against the side column's 3 gives the media 70 percent of the
        // row.
        row.addView(media, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 7f));
        side = new LinearLayout(context);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.CENTER_HORIZONTAL);
        side.setPadding(24, 24, 24, 24);
        // GONE rather than hidden, so the media takes the whole row until a runtime state arrives.
        side.setVisibility(View.GONE);
        row.addView(side, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 3f));
        store = text(26, true);
        panelName = text(16, false);
        qr = new ImageView(context);
        qr.setAdjustViewBounds(true);
        call = text(20, true);
        cards = text(17, false);
        ready = text(24, true);
        side.addView(store);
        side.addView(panelName);
        // Zero height with weight 1 lets the QR take whatever height the texts leave in the
        // column.
        side.addView(qr, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));
        side.addView(call);
        side.addView(cards);
        side.addView(ready, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        online = text(14, true);
        online.setPadding(12, 6, 12, 6);
        online.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // Added to this frame after the row, so it draws on top of both the media and the side
        // column.
        addView(online, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Shows offline until a caller reports otherwise.
        setOnline(false);
    }

    FrameLayout mediaHost() { return media; }

    /** A null state shows the media area alone. The QR bitmap is rebuilt only when its text changes. */
    void setRuntime(RuntimeState state, boolean isOnline) {
        setOnline(isOnline);
        // qrText is kept, so the same URL in a later state is not redrawn.
        if (state == null) { side.setVisibility(View.GONE); return; }
        side.setVisibility(View.VISIBLE);
        side.setBackgroundColor(Color.parseColor(state.primaryColor));
        ready.setBackgroundColor(Color.parseColor(state.secondaryColor));
        store.setText(state.loja);
        panelName.setText(state.painelNome);
        call.setText(state.callText);
        StringBuilder steps = new StringBuilder();
        // Cards become numbered lines: cards A and B give "1. A", a newline, then "2. B".
        for (int i = 0; i < state.cards.size(); i++) steps.append(i == 0 ? "" : "\n").append(i + 1).append(". ").append(state.cards.get(i));
        cards.setText(steps);
        // An empty list shows a dash; otherwise the order numbers follow on a second line, three
        // spaces apart.
        ready.setText(state.ready.isEmpty() ? "Prontos: —" : "Prontos\n" + TextUtils.join("   ", state.ready));
        if (!state.qrUrl.equals(qrText)) {
            qrText = state.qrUrl;
            Bitmap code = QrCodeUtil.create(qrText, 360);
            qr.setImageBitmap(code);
            // A null bitmap hides the image instead of leaving an empty slot in the column.
            qr.setVisibility(code == null ? View.GONE : View.VISIBLE);
        }
    }

    void setOnline(boolean isOnline) {
        online.setText(isOnline ? "● online" : "● offline");
        online.setTextColor(isOnline ? Color.rgb(46, 204, 113) : Color.rgb(255, 91, 98));
    }

    private TextView text(int size, boolean bold) {
        TextView t = new TextView(getContext());
        // A plain number here is taken as scaled pixels, so these sizes follow the user's font
        // scale.
        t.setTextSize(size);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 8, 0, 8);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }
}
