/*
 * Plays cached images and videos full-screen in a loop inside a FrameLayout. The constructor
 * stacks two ImageViews, a VideoView and a placeholder text view. start() and setManifest() build
 * a playlist from MediaCache.eligible, and showNext() moves a wrapping index through it. For an
 * image, showNext() decodes it on a single background thread and cross-fades between the two image
 * slots; for a video, it prepares the VideoView. One delayed nextRunnable drives every advance,
 * and loadToken makes callbacks from superseded loads do nothing. health() reads volatile status
 * fields, and watchdogTick() uses them to force an advance when playback stalls.
 */
package br.com.soldalor.painel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LocalMediaPlayer {
    /**
     * Holds the status values read during one call of health(), returned together as a single
     * object.
     */
    static final class HealthSnapshot {
        final String state;
        final int mediaId;
        final String mediaTitle;
        final String mediaType;
        final long lastProgressElapsed;
        final String lastError;
        HealthSnapshot(String state, int mediaId, String mediaTitle, String mediaType, long lastProgressElapsed, String lastError) {
            this.state = state;
            this.mediaId = mediaId;
            this.mediaTitle = mediaTitle;
            this.mediaType = mediaType;
            this.lastProgressElapsed = lastProgressElapsed;
            this.lastError = lastError;
        }
    }

    private static final long FADE_MS = 120L;
    private static final long RETRY_MS = 1000L;
    private final Context context;
    private final FrameLayout root;
    private final MediaCache cache;
    /**
     * The two image slots alternate: the next image goes into the slot not on screen, and bitmaps
     * keeps each slot's Bitmap so it can be recycled when that slot is reused or hidden.
     */
    private final ImageView[] images = new ImageView[2];
    private final Bitmap[] bitmaps = new Bitmap[2];
    private final VideoView video;
    private final TextView empty;
    /**
     * Index of the image slot on screen, or -1 when no image is shown.
     */
    private int visibleImage = -1;
    private MediaManifest manifest;
    private List<MediaManifest.Item> playlist;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService decode = Executors.newSingleThreadExecutor();
    /**
     * Position in the playlist of the item last started; -1 makes the next advance begin at item
     * 0.
     */
    private int index = -1;
    private boolean running = false, nextScheduled = false;
    /**
     * Incremented on each new load, on stop and on watchdog recovery; decode and video callbacks
     * keep the token they started with and drop their work if it no longer matches.
     */
    private long loadToken = 0;
    /**
     * Set when an item starts showing or a video completes; the watchdog measures inactivity from
     * this time.
     */
    private volatile long lastProgressElapsed = SystemClock.elapsedRealtime();
    /**
     * Deadline by which the current item should have advanced; 0 means no deadline is armed.
     */
    private volatile long expectedAdvanceElapsed = 0L;
    private volatile int currentMediaId = 0;
    private volatile String currentMediaTitle = "";
    private volatile String currentMediaType = "";
    private volatile String playerState = "idle";
    private volatile String lastPlayerError = "";
    private volatile boolean preparingVideo = false;
    /**
     * One Runnable is reused for every scheduled advance, so a single removeCallbacks cancels
     * whichever advance is pending.
     */
    private final Runnable nextRunnable = () -> { nextScheduled = false; showNext(); };
    LocalMediaPlayer(Context context, FrameLayout root, MediaCache cache) {
        this.context = context;
        this.root = root;
        this.cache = cache;
        for (int i = 0; i < 2; i++) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(Color.TRANSPARENT);
            iv.setVisibility(View.GONE);
            iv.setAlpha(1f);
            images[i] = iv;
            root.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        video = new VideoView(context);
        video.setBackgroundColor(Color.BLACK);
        video.setVisibility(View.GONE);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        empty = new TextView(context);
        empty.setTextColor(Color.WHITE);
        empty.setTextSize(24f);
        empty.setGravity(Gravity.CENTER);
        empty.setText("SoldaLor Painel\nAguardando conteúdo sincronizado");
        empty.setBackgroundColor(Color.rgb(6, 26, 46));
        empty.setVisibility(View.GONE);
        root.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    synchronized void setManifest(MediaManifest m) {
        manifest = m;
        rebuild();
        // Starts playback only when running and nothing has been shown yet, so a manifest update
        // during playback does not cut off the current item.
        if (running && index < 0 && visibleImage < 0 && video.getVisibility() != View.VISIBLE) ui.post(this::showNext);
    }
    /**
     * If nothing is on screen it shows the next item at once; otherwise it keeps the current item
     * and arms a one-second advance, because the pending advance was just removed.
     */
    synchronized void start() { running = true; if ("stopped".equals(playerState) || "idle".equals(playerState)) playerState = "loading"; rebuild(); ui.removeCallbacks(nextRunnable); nextScheduled = false; if (visibleImage < 0 && video.getVisibility() != View.VISIBLE) showNext(); else ensureNextScheduled(); }
    /**
     * Bumping loadToken makes in-flight decode and video callbacks discard their results; both
     * image slots are hidden and their bitmaps recycled.
     */
    synchronized void stop() { running = false; loadToken++; ui.removeCallbacks(nextRunnable); nextScheduled = false; try { video.stopPlayback(); } catch (Exception ignored) {} video.setVisibility(View.GONE); empty.setVisibility(View.GONE); for (int i = 0; i < 2; i++) { images[i].animate().cancel(); images[i].setVisibility(View.GONE); images[i].setAlpha(1f); releaseBitmap(i); } visibleImage = -1; preparingVideo = false; playerState = "stopped"; currentMediaId = 0; currentMediaTitle = ""; currentMediaType = ""; expectedAdvanceElapsed = 0L; }
    synchronized void refreshSchedule() { rebuild(); }
    HealthSnapshot health() { return new HealthSnapshot(playerState, currentMediaId, currentMediaTitle, currentMediaType, lastProgressElapsed, lastPlayerError); }

    /**
     * Detecta quando a mídia atual passou muito do tempo previsto, quando o agendamento da
     * próxima mídia foi perdido ou quando nada está sendo exibido, e força o avanço.
     * Retorna o motivo da recuperação, ou null se o player está saudável.
     */
    String watchdogTick() {
        if (!running) return null;
        rebuild();
        if (playlist == null || playlist.isEmpty()) {
            playerState = "waiting_content";
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        // For example, an image with seconds=10 started at time t has a deadline of t+10 s, so
        // this case triggers only after t+25 s.
        boolean pastExpectedAdvance = expectedAdvanceElapsed > 0L
                && now > expectedAdvanceElapsed + 15_000L;
        boolean noVisibleMedia = currentMediaId <= 0
                && !preparingVideo
                && now - lastProgressElapsed > 20_000L;
        // An item is showing, nothing is preparing, no advance is scheduled, and there has been no
        // progress for over 15 s.
        boolean missingNextPendingWithoutCallback = currentMediaId > 0
                && !preparingVideo
                && !nextScheduled
                && now - lastProgressElapsed > 15_000L;
        if (!pastExpectedAdvance && !noVisibleMedia && !missingNextPendingWithoutCallback) return null;
        // When several conditions hold, the overdue deadline is reported first, then the lost
        // schedule.
        String reason = pastExpectedAdvance
                ? "mídia sem avanço"
                : (missingNextPendingWithoutCallback
                ? "agendamento da próxima mídia perdido"
                : "player sem conteúdo visível");
        lastPlayerError = reason;
        playerState = "recovering";
        expectedAdvanceElapsed = 0L;
        preparingVideo = false;
        // Invalidates the callbacks of the stalled load before a fresh showNext is posted to the
        // main looper.
        loadToken++;
        ui.removeCallbacks(nextRunnable);
        nextScheduled = false;
        try { video.stopPlayback(); } catch (Exception ignored) {}
        video.setVisibility(View.GONE);
        ui.post(this::showNext);
        return reason;
    }

    /**
     * Recomputes the playlist from the cache on every call, so eligibility changes take effect at
     * the next advance; an index past the new end resets to -1, so playback restarts from the
     * first item.
     */
    private synchronized void rebuild() { playlist = cache.eligible(manifest); if (playlist == null || playlist.isEmpty()) index = -1; else if (index >= playlist.size()) index = -1; }
    /**
     * Schedules an advance after RETRY_MS unless one is already pending.
     */
    private void ensureNextScheduled() { if (running && !nextScheduled) { nextScheduled = true; ui.postDelayed(nextRunnable, RETRY_MS); } }
    private void showNext() {
        if (!running) return;
        playerState = "loading";
        expectedAdvanceElapsed = 0L;
        rebuild();
        if (playlist == null || playlist.isEmpty()) {
            playerState = "waiting_content";
            currentMediaId = 0; currentMediaTitle = ""; currentMediaType = ""; expectedAdvanceElapsed = 0L;
            // With no eligible content it shows the placeholder and checks again every 15 s.
            showEmpty(); ui.removeCallbacks(nextRunnable); nextScheduled = true; ui.postDelayed(nextRunnable, 15_000); return;
        }
        // For example, with 3 items the index goes 2 to 0; after a reset to -1 it goes to 0.
        index = (index + 1) % playlist.size();
        MediaManifest.Item item = playlist.get(index);
        File file = cache.fileFor(item);
        // The index has already moved, so the retry one second later tries the item after the one
        // whose file is missing.
        if (!file.isFile()) {
            lastPlayerError = "arquivo local ausente para mídia #" + item.id;
            playerState = "loading";
            ui.removeCallbacks(nextRunnable); nextScheduled = true; ui.postDelayed(nextRunnable, RETRY_MS); return;
        }
        long token = ++loadToken;
        if ("video".equals(item.type)) showVideo(item, file, token); else showImage(item, file, token);
    }
    private void showEmpty() {
        // The placeholder appears only when neither an image nor the video is on screen.
        if (visibleImage < 0 && video.getVisibility() != View.VISIBLE) empty.setVisibility(View.VISIBLE);
    }
    private void showImage(MediaManifest.Item item, File file, long token) {
        // Uses the slot not on screen; with no image visible (-1) it uses slot 0.
        int target = visibleImage == 0 ? 1 : 0;
        // The decode target is at least 1280x720, even when the root has not been laid out yet and
        // reports zero size.
        int width = Math.max(1280, root.getWidth());
        int height = Math.max(720, root.getHeight());
        decode.execute(() -> {
            Bitmap bitmap = decodeScaled(file, width, height);
            ui.post(() -> {
                // A stopped or superseded load recycles its freshly decoded bitmap instead of
                // showing it.
                if (!running || token != loadToken) { if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); return; }
                if (bitmap == null) { lastPlayerError = "falha ao decodificar imagem #" + item.id; playerState = "loading"; ui.removeCallbacks(nextRunnable); ui.postDelayed(nextRunnable, RETRY_MS); return; }
                int old = visibleImage;
                boolean oldVideoVisible = video.getVisibility() == View.VISIBLE;
                ImageView view = images[target];
                releaseBitmap(target);
                bitmaps[target] = bitmap;
                view.setImageBitmap(bitmap);
                // The new image starts transparent only when another image is visible, so it can
                // fade in over it; the first image appears at full opacity at once.
                view.setAlpha(old >= 0 ? 0f : 1f);
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
                empty.setVisibility(View.GONE);
                visibleImage = target;
                currentMediaId = item.id; currentMediaTitle = item.title == null ? "" : item.title; currentMediaType = "image"; playerState = "playing_image"; lastProgressElapsed = SystemClock.elapsedRealtime();
                // Durations below one second are raised to one second, both for the deadline and
                // for the scheduled advance.
                expectedAdvanceElapsed = lastProgressElapsed + Math.max(1, item.seconds) * 1000L;
                ui.removeCallbacks(nextRunnable); nextScheduled = true; ui.postDelayed(nextRunnable, Math.max(1, item.seconds) * 1000L);
                if (old >= 0 && old != target) {
                    view.animate().cancel();
                    view.animate().alpha(1f).setDuration(FADE_MS).start();
                    // The old slot is hidden and recycled shortly after the fade ends, and only if
                    // this image is still the visible one, so a faster following load is not
                    // undone.
                    ui.postDelayed(() -> {
                        if (visibleImage == target) {
                            images[old].animate().cancel();
                            images[old].setVisibility(View.GONE);
                            images[old].setAlpha(1f);
                            releaseBitmap(old);
                        }
                    }, FADE_MS + 40L);
                } else view.setAlpha(1f);
                if (oldVideoVisible) {
                    // A video that was showing is stopped 20 ms later, after the image has already
                    // been brought to the front.
                    ui.postDelayed(() -> { try { video.stopPlayback(); } catch (Exception ignored) {} video.setVisibility(View.GONE); }, 20);
                }
            });
        });
    }
    private void showVideo(MediaManifest.Item item, File file, long token) {
        // While this flag is set, the watchdog's idle checks are suspended.
        preparingVideo = true;
        playerState = "preparing_video";
        empty.setVisibility(View.GONE);
        ui.removeCallbacks(nextRunnable);
        try { video.stopPlayback(); } catch (Exception ignored) {}
        // O vídeo só fica visível depois que o MediaPlayer termina de preparar o arquivo.
        video.setVideoURI(Uri.fromFile(file));
        video.setOnPreparedListener(mp -> {
            if (!running || token != loadToken) return;
            mp.setLooping(false);
            // The clip plays muted and once, because the completion listener drives the advance.
            mp.setVolume(0f, 0f);
            preparingVideo = false;
            try { video.start(); } catch (Exception ex) {
                preparingVideo = false;
                lastPlayerError = "falha ao iniciar vídeo #" + item.id;
                playerState = "loading";
                ui.postDelayed(nextRunnable, RETRY_MS);
                return;
            }
            currentMediaId = item.id; currentMediaTitle = item.title == null ? "" : item.title; currentMediaType = "video"; playerState = "playing_video"; lastProgressElapsed = SystemClock.elapsedRealtime();
            // The deadline matches the fallback below: seconds plus 3 s, at least 5 s. For
            // example, seconds=10 gives 13 s, and seconds=0 gives max(5000, 1000+3000), which is 5
            // s.
            expectedAdvanceElapsed = lastProgressElapsed + Math.max(5_000L, Math.max(1, item.seconds) * 1000L + 3_000L);
            video.setVisibility(View.VISIBLE);
            video.bringToFront();
            // The previous image stays under the video for 120 ms before it is hidden and
            // recycled, covering the switch.
            ui.postDelayed(() -> {
                if (!running || token != loadToken) return;
                if (visibleImage >= 0) {
                    int old = visibleImage;
                    visibleImage = -1;
                    images[old].setVisibility(View.GONE);
                    releaseBitmap(old);
                }
            }, 120);
            // The fallback advance applies if completion never fires; completion normally cancels
            // it and advances sooner.
            long fallback = Math.max(5_000L, Math.max(1, item.seconds) * 1000L + 3_000L);
            ui.removeCallbacks(nextRunnable);
            nextScheduled = true;
            ui.postDelayed(nextRunnable, fallback);
        });
        video.setOnCompletionListener(mp -> {
            if (!running || token != loadToken) return;
            preparingVideo = false;
            lastProgressElapsed = SystemClock.elapsedRealtime();
            expectedAdvanceElapsed = 0L;
            playerState = "loading";
            ui.removeCallbacks(nextRunnable);
            nextScheduled = false;
            showNext();
        });
        video.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and does not fall through to the completion listener.
            if (!running || token != loadToken) return true;
            preparingVideo = false;
            lastPlayerError = "erro de vídeo #" + item.id + " (" + what + "/" + extra + ")";
            playerState = "loading";
            expectedAdvanceElapsed = 0L;
            video.setVisibility(View.GONE);
            ui.removeCallbacks(nextRunnable);
            nextScheduled = true;
            ui.postDelayed(nextRunnable, RETRY_MS);
            return true;
        });
        // A start() call made before preparation finishes makes VideoView begin playback once the
        // clip is prepared.
        try { video.start(); } catch (Exception ex) {
            preparingVideo = false;
            lastPlayerError = "falha ao preparar vídeo #" + item.id;
            playerState = "loading";
            ui.postDelayed(nextRunnable, RETRY_MS);
        }
    }
    private void releaseBitmap(int index) {
        // Out-of-range slots such as -1 are ignored; the view's drawable is cleared before
        // recycling so it never draws a recycled bitmap.
        if (index < 0 || index >= bitmaps.length) return;
        images[index].setImageDrawable(null);
        Bitmap old = bitmaps[index];
        bitmaps[index] = null;
        if (old != null && !old.isRecycled()) old.recycle();
    }
    private static Bitmap decodeScaled(File file, int width, int height) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int sample = 1;
            while ((bounds.outWidth / sample) > width * 2 || (bounds.outHeight / sample) > height * 2) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.max(1, sample);
            // RGB_565 uses two bytes per pixel and no alpha, half the memory of the default
            // ARGB_8888.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (Exception e) { return null; }
    }
}
