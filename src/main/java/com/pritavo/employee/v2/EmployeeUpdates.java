/*
 * Shows an in-app banner offering a newer employee Android build, based on a JSON manifest fetched
 * over HTTPS. While resumed, a main-thread tick refreshes banner visibility every 30 seconds and
 * starts a background check at most once per five minutes unless the check is manual. The
 * single-thread executor fetches and parses the manifest, then posts the result back to the main
 * thread, where it is applied only if the instance is open and no newer check or close has changed
 * the generation. A "later" choice is stored per offer key in shared preferences, and refresh
 * hides the banner until it expires.
 */
package com.pritavo.employee.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmployeeUpdates {
    private final Activity activity; private final BooleanSupplier busy; private final SharedPreferences prefs;
    private final String current; private final long currentCode; private final LinearLayout banner; private final TextView title;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private volatile HttpsURLConnection connection;
    /**
     * The posted result compares its token with generation, so a close or a newer check makes an
     * older result stale.
     */
    private UpdateOffer offer; private boolean resumed, closed, checking; private int generation;
    /**
     * Starting at minus five minutes lets the first automatic check pass the throttle, since
     * elapsedRealtime minus -300000 is at least 300000.
     */
    private long lastCheck = -300000L;
    private final Runnable tick = new Runnable() { public void run() {
        // Refresh runs first so busy-state and deferral changes show within 30 seconds; check is
        // throttled on its own, and the chain stops once pause removes the callback.
        if (!resumed || closed) return; refresh(); check(false); ui.postDelayed(this, 30000L);
    }};

    EmployeeUpdates(Activity activity, LinearLayout content, BooleanSupplier busy) {
        this.activity = activity; this.busy = busy;
        prefs = activity.getSharedPreferences("employee-update-notice", Context.MODE_PRIVATE);
        try { PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            current = info.versionName;
            // getLongVersionCode exists only from API 28; older releases fall back to the int
            // versionCode field.
            currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) { throw new IllegalStateException("UPDATE_INSTALLED_VERSION", e); }
        LoadDiagnostics.installedVersion(current);
        banner = new LinearLayout(activity); banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(dp(15), dp(8), dp(15), dp(8)); banner.setBackgroundColor(Color.rgb(232, 242, 255));
        banner.setVisibility(View.GONE);
        title = new TextView(activity); title.setTextColor(Color.rgb(19, 47, 71));
        title.setTextSize(14); banner.addView(title);
        LinearLayout line = new LinearLayout(activity);
        Button download = button("下载更新"); Button later = button("稍后提醒");
        line.addView(download, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(later, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Index 1 requires content to already hold at least one child, otherwise addView throws.
        banner.addView(line); content.addView(banner, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Clicks do nothing without an offer or while busy reports true; the fallback toast covers
        // a failed start, such as no app to handle the URL.
        download.setOnClickListener(v -> { if (offer == null || this.busy.getAsBoolean()) return;
            try { this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.downloadUrl()))
                    .addCategory(Intent.CATEGORY_BROWSABLE)); }
            catch (Exception e) { Toast.makeText(this.activity, "请打开官网 vendor.example 下载员工端更新。", Toast.LENGTH_LONG).show(); }
        });
        // Hide the banner for this offer for 12 hours.
        later.setOnClickListener(v -> { if (offer == null) return; prefs.edit()
                .putString("key", offer.key()).putLong("until", System.currentTimeMillis() + 12L * 60 * 60 * 1000).apply();
            // SharedPreferences updates its in-memory values before apply writes to disk, so this
            // refresh already sees the new deferral and hides the banner.
            refresh(); });
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 2.625 gives 39.375 + 0.5, truncated to 39.
     */
    private int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }
    private Button button(String text) { Button button = new Button(activity); button.setText(text); button.setAllCaps(false); return button; }
    /**
     * Removing before posting keeps a repeated resume from starting a second tick chain.
     */
    void resume() { if (closed) return; resumed = true; ui.removeCallbacks(tick); ui.post(tick); }
    void pause() { resumed = false; ui.removeCallbacks(tick); }
    /**
     * Bumping generation drops any pending result, and disconnecting the live connection unblocks
     * a fetch stuck in network I/O.
     */
    void close() { closed = true; pause(); generation++; HttpsURLConnection active = connection;
        if (active != null) active.disconnect(); network.shutdownNow(); }

    void check(boolean manual) {
        if (closed || !resumed || checking) return;
        // A manual check skips only the five-minute throttle; it still needs an open, resumed
        // instance with no check in flight.
        if (!manual && SystemClock.elapsedRealtime() - lastCheck < 300000L) return;
        // lastCheck is set when the check starts, so a failed check also waits five minutes before
        // the next automatic attempt.
        checking = true; lastCheck = SystemClock.elapsedRealtime(); final int token = ++generation;
        network.execute(() -> {
            UpdateOffer nextOffer = null; boolean ok = false;
            // Any fetch or parse failure leaves success false, so the previous offer is kept
            // instead of being cleared.
            try { nextOffer = parse(fetch(), current, currentCode); ok = true; } catch (Exception ignored) { }
            final UpdateOffer result = nextOffer; final boolean success = ok;
            // Results from a closed instance or a superseded check are dropped.
            ui.post(() -> { if (closed || token != generation) return; checking = false;
                // A successful manual check clears a stored deferral, so an offer found this way
                // shows even if it was postponed earlier.
                if (success) { offer = result; if (manual) prefs.edit().remove("key").remove("until").apply(); refresh(); }
                if (manual && resumed) Toast.makeText(activity, success ? (offer == null ? "当前已是最新员工端（" + current + "）。" : "发现新版，请使用上方“下载更新”。") : "暂时无法检查更新，请稍后重试。当前工作可以继续。", Toast.LENGTH_LONG).show();
            });
        });
    }

    private void refresh() {
        if (closed) return;
        boolean deferred = UpdateOffer.deferred(offer, prefs.getString("key", ""), prefs.getLong("until", 0L), System.currentTimeMillis());
        // The banner shows only while resumed, not busy, with an offer that is not deferred; the
        // title is still updated while hidden.
        banner.setVisibility(resumed && !busy.getAsBoolean() && offer != null && !deferred ? View.VISIBLE : View.GONE);
        if (offer != null) title.setText("员工端有新版本 " + offer.version + "，当前为 " + current + "。请保存当前工作后更新。");
    }

    private String fetch() throws Exception {
        final int MAX = 65536;
        HttpsURLConnection http = (HttpsURLConnection) new URL(UpdateOffer.MANIFEST).openConnection();
        // Publishing the connection lets close disconnect it from the main thread.
        connection = http;
        // With redirects off, a 3xx response fails the 200 check instead of being followed.
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(8000); http.setReadTimeout(8000);
        http.setUseCaches(false); http.setRequestProperty("Accept", "application/json");
        http.setRequestProperty("Cache-Control", "no-cache");
        http.setRequestProperty("User-Agent", "EngineeringEmployee-UpdateCheck");
        // The finally block clears connection only if it still refers to this request.
        try {
            // An unknown length returns -1 and passes here, so the read loop enforces the limit
            // too.
            if (http.getResponseCode() != 200 || http.getContentLengthLong() > MAX) throw new IOException("UPDATE_HTTP");
            try (InputStream input = http.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                // For example, 65000 bytes already held plus a 4096-byte read gives 69096, which
                // exceeds 65536 and throws before writing.
                while ((read = input.read(buffer)) != -1) { if (output.size() + read > MAX) throw new IOException("UPDATE_LIMIT"); output.write(buffer, 0, read); }
                // The strict decoder throws on invalid UTF-8 instead of inserting replacement
                // characters.
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(output.toByteArray())).toString();
            }
        } finally { http.disconnect(); if (connection == http) connection = null; }
    }

    static UpdateOffer parse(String json, String installed, long installedCode) throws Exception {
        if (json == null || json.length() > 65536) throw new IOException("UPDATE_LIMIT");
        // More than 32 entries rejects the whole manifest.
        JSONArray files = new JSONObject(json).getJSONArray("files"); if (files.length() > 32) throw new IOException("UPDATE_FILES");
        List<UpdateOffer.Row> rows = new ArrayList<>();
        for (int i = 0; i < files.length(); ++i) {
            JSONObject item = files.getJSONObject(i); UpdateOffer.Row row = new UpdateOffer.Row();
            row.kind = item.optString("kind"); row.platform = item.optString("platform");
            // Only employee Android rows must carry these fields; a missing one throws and fails
            // the whole parse, while other rows keep just kind and platform.
            if ("employee".equals(row.kind) && "android".equals(row.platform)) {
                row.version = item.getString("version"); row.file = item.getString("file"); row.sha256 = item.getString("sha256");
                row.packageName = item.getString("packageName");
                Object size = item.get("bytes"), code = item.get("versionCode");
                // Only whole JSON numbers are accepted, so a fractional or quoted bytes or
                // versionCode fails the parse.
                if ((!(size instanceof Integer) && !(size instanceof Long)) || (!(code instanceof Integer) && !(code instanceof Long))) throw new IOException("UPDATE_INTEGER");
                row.bytes = ((Number) size).longValue(); row.versionCode = ((Number) code).longValue();
            }
            rows.add(row);
        }
        return UpdateOffer.select(rows, installed, installedCode);
    }
}
