/*
 * Builds three project screens into the activity's content area: a professional library, task
 * documents with their template library, and a warehouse with stock documents. Each screen reads
 * the current `activity.project` JSON through `ThreeModuleData`, then adds cards, buttons and
 * dialogs, and re-renders itself after each change. Every write goes through `execute`. It posts
 * one command with the project revision and a request id, reads the whole project back, and swaps
 * it into `activity.project` on the UI thread. A `ThreeModuleMutation` and the sent payload are
 * kept per user, project, action and target in maps bound to the activity, so they outlive the
 * instance. `pendingResults` shows those entries at the top of every screen until they are checked
 * or discarded. Dialog close handlers refuse to close while the activity is busy, after sign-out,
 * or while a sent result still needs checking.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the filter state of all three screens and the transient write-block flag for one rendering
 * session. Each static entry point creates a new instance, so these fields start at their defaults
 * whenever a screen is opened from outside. Internal navigation calls such as `libraryList()` or
 * `stockList()` on the same instance keep them.
 */
final class ThreeModuleScreens {
    final MainActivity activity;
    /**
     * The map is shared by every instance created for the same activity. Keys come from
     * `ThreeModuleMutation.logicalKey`, and values track whether the command sent under that key
     * may be sent again or must first be checked.
     */
    final HashMap<String, ThreeModuleMutation> commandResults;
    /**
     * Holds the payload body last sent under each key of `commandResults`. It is removed together
     * with the result, and `showDraft` uses it to show what was typed after a failure.
     */
    final HashMap<String, JSONObject> commandDrafts;
    /**
     * Weak keys let an activity's maps be dropped once nothing else references that activity.
     * Within one activity they survive across screens, because every new instance looks up the
     * same map.
     */
    static final WeakHashMap<MainActivity, HashMap<String, ThreeModuleMutation>> activityResults = new WeakHashMap<>();
    static final WeakHashMap<MainActivity, HashMap<String, JSONObject>> activityDrafts = new WeakHashMap<>();
    /**
     * Maps an open editor dialog to the mutation its last save attempt used, compared by object
     * identity. The close handlers use it to tell whether that dialog's save must be checked
     * before the dialog may close.
     */
    final IdentityHashMap<Ui.Dlg, ThreeModuleMutation> mutations = new IdentityHashMap<>();
    /**
     * A value of "all" means no filter for that dimension, and an empty query means no text
     * filter. `libraryFilters` writes these fields and the reset button in `libraryList` clears
     * them.
     */
    String libDomain = "all", libGroup = "all", libDiscipline = "all", libQuery = "";
    String docTab = "documents", docStatus = "all", docQuery = "";
    /**
     * An empty `stockFrom` or `stockTo` leaves that end of the date range open. `validDay` accepts
     * empty for this reason.
     */
    String stockMode = "stock", stockWarehouse = "all", stockQuery = "", stockFrom = "", stockTo = "";
    /**
     * This flag is set only when a command returns HTTP 503. From then on `writable()` is false
     * for this instance and `start` shows the stored reason, until a new instance is created.
     */
    boolean writeBlocked = false;
    String writeBlockReason = "";

    ThreeModuleScreens(MainActivity activity) {
        this.activity = activity;
        // `computeIfAbsent` returns the map already stored for this activity, so results and
        // drafts created by earlier instances stay visible to this one.
        commandResults = activityResults.computeIfAbsent(activity, key -> new HashMap<>());
        commandDrafts = activityDrafts.computeIfAbsent(activity, key -> new HashMap<>());
        // When someone is signed in, only the entries whose key starts with that user's id and a
        // colon are notified. Stored results of another account on the same activity are left as
        // they are.
        if (activity.signedInUser != null) {
            String prefix = uid() + ":";
            for (Map.Entry<String, ThreeModuleMutation> entry : commandResults.entrySet())
                if (entry.getKey().startsWith(prefix)) entry.getValue().afterAuthenticatedEntry();
        }
    }
    /**
     * Each entry point builds a fresh instance and renders one screen. The filters and
     * `writeBlocked` therefore reset every time a module is entered.
     */
    static void library(MainActivity activity) { new ThreeModuleScreens(activity).libraryList(); }
    static void documents(MainActivity activity) { new ThreeModuleScreens(activity).documentsList(); }
    static void stock(MainActivity activity) { new ThreeModuleScreens(activity).stockList(); }

    /**
     * Both helpers read `activity.project` on every call. After `execute` or `refresh` replaces
     * the project, the next render sees the read-back rows without any caching here.
     */
    JSONObject data() { return ThreeModuleData.data(activity.project); }
    JSONArray rows(String key) { return ThreeModuleData.array(data(), key); }
    /**
     * Returns an empty string when signed out. `execute` and `pendingResults` build their key
     * prefixes from this value.
     */
    String uid() { return activity.signedInUser == null ? "" : activity.signedInUser.optString("id"); }
    boolean internal() { return ThreeModuleData.internal(activity.project, activity.signedInUser); }
    /**
     * A write needs both internal access and no 503 block. `restricted` buttons and the first
     * check in `execute` both depend on this.
     */
    boolean writable() { return internal() && !writeBlocked; }
    boolean role(String... roles) { return ThreeModuleData.role(activity.project, roles); }
    JSONObject find(String key, String id) {
        return ThreeModuleData.find(rows(key), id);
    }
    /**
     * Formats today's date as yyyy-MM-dd in the device's default time zone, with ROOT locale so
     * the digits are ASCII. This string is the default registration date, the latest date allowed
     * in `reviewStockEntry`, and part of export file names.
     */
    String date() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }
    /**
     * The checks run in a fixed order and the first match wins: signed out, then no project, then
     * admin read-only, then client scope, then a write block. When none applies, the generic role
     * or status message is returned, which is the case `restricted` buttons usually hit.
     */
    String reason() {
        if (activity.signedInUser == null) return "尚未登录，请使用原业务账号登录。";
        if (activity.project == null) return "请先选择项目。";
        if (activity.project.optBoolean("adminReadOnly")) return "管理员默认只读，不含修改、原件下载或导出。";
        if (ThreeModuleData.client(activity.project)) return "当前甲方授权范围不含施工方三模块原始资料。";
        if (writeBlocked) return writeBlockReason;
        return "当前角色或记录状态不允许此操作。";
    }
    /**
     * Clears the content area and draws the header. It returns false, after showing a notice and a
     * way out, when the body must not be built: nobody signed in, no project selected, or a
     * client-scoped project. Admin read-only and write-blocked states only add a notice and still
     * return true. `pendingResults` runs last, so unresolved saves appear above the screen's own
     * cards.
     */
    boolean start(String title, String intro) {
        activity.content.removeAllViews();
        header(title, intro);
        if (activity.signedInUser == null || activity.project == null) {
            notice(reason(), "warn_soft");
            // Without a project, this goes back to the welcome screen; otherwise it goes to the
            // project board.
            button(activity.content, "返回工作台", () -> {
                if (activity.project == null) activity.welcome();
                else MobileFullBusiness.showProjectBoard(activity);
            }, false);
            return false;
        }
        if (activity.project.optBoolean("adminReadOnly")) notice(reason(), "warn_soft");
        if (ThreeModuleData.client(activity.project)) {
            notice(reason(), "warn_soft");
            button(activity.content, "查看获授权甲方办理", activity::showClientInbox, false);
            return false;
        }
        if (writeBlocked) notice("写入暂不可用；上一笔须核对 · " + writeBlockReason + "；可继续只读查看。", "warn_soft");
        pendingResults();
        return true;
    }
    /**
     * Draws the title block with a vertical gradient between two theme colours and the shared
     * corner radius, then appends it like any other card.
     */
    void header(String title, String intro) {
        LinearLayout box = Ui.column(activity);
        box.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        activity.getResources().getColor(R.color.module_nav_top, activity.getTheme()),
                        activity.getResources().getColor(R.color.module_nav_bottom, activity.getTheme())});
        bg.setCornerRadius(Ui.dimen(activity, "radius"));
        box.setBackground(bg);
        box.addView(Ui.label(activity, title, "surface", "text_h2", true));
        box.addView(Ui.label(activity, intro, "surface", "text_small", false));
        add(activity.content, box);
    }
    /**
     * Every child is added full width, wrap-content height and with the standard top gap. Cards,
     * buttons and labels from this class therefore stack evenly in any parent.
     */
    void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dim(activity, "gap");
        parent.addView(child, params);
    }
    /**
     * The card is appended to the content area at once and returned for the caller to fill, so
     * cards appear in the order they are created. An empty title skips the heading, and a null or
     * empty detail skips the muted line.
     */
    LinearLayout card(String title, String detail) {
        LinearLayout card = Ui.card(activity);
        card.setTag("module-card:" + title);
        if (!title.isEmpty()) card.addView(Ui.h3(activity, title));
        if (detail != null && !detail.isEmpty()) add(card, Ui.muted(activity, detail));
        add(activity.content, card);
        return card;
    }
    void notice(String text, String tone) {
        LinearLayout card = Ui.card(activity);
        card.setBackground(Ui.softBg(activity, tone, "line"));
        card.addView(Ui.body(activity, text));
        add(activity.content, card);
    }
    /**
     * Clicks are ignored while `activity.busy` is true. This stops a second command or navigation
     * from starting while a background call started through `activity.run` is still running.
     */
    Button button(LinearLayout parent, String text, Runnable action, boolean primary) {
        Button button = Ui.button(activity, text, primary ? "primary" : "secondary");
        button.setOnClickListener(v -> {
            if (!activity.busy) action.run();
        });
        add(parent, button);
        return button;
    }
    /**
     * Draws a horizontally scrolling row with one button per value, and the button equal to
     * `selected` gets the primary style. `labels` must have at least as many entries as `values`.
     * Tapping a button hands its value to `pick`, which usually stores it and re-renders.
     */
    void segments(String[] values, String[] labels, String selected, Consumer<String> pick) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            Button button = Ui.button(activity, labels[i], value.equals(selected) ? "primary" : "secondary");
            button.setMinWidth(activity.dp(88));
            button.setOnClickListener(v -> {
                if (!activity.busy) pick.accept(value);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = Ui.dim(activity, "gap_sm");
            row.addView(button, params);
        }
        scroll.addView(row);
        add(activity.content, scroll);
    }
    /**
     * A forbidden action stays visible. It is disabled and dimmed, and the current `reason()` text
     * is added below it, so the user sees why it cannot be used.
     */
    void restricted(LinearLayout parent, String text, boolean allowed, Runnable action) {
        Button button = button(parent, text, action, false);
        if (!allowed) {
            button.setEnabled(false);
            button.setAlpha(0.55f);
            add(parent, Ui.muted(activity, reason()));
        }
    }
    /**
     * Maps a status to a tone: review and pending are warnings, returned is danger, archived and
     * posted are ok, and anything else is blue. For example, a document in "draft" gets the blue
     * tone and the templates list passes "archived" to get green.
     */
    void badge(LinearLayout parent, String text, String status) {
        String tone = "review".equals(status) || "pending".equals(status) ? "warn_soft"
                : "returned".equals(status) ? "danger_soft"
                : "archived".equals(status) || "posted".equals(status) ? "ok_soft" : "blue_soft";
        TextView label = Ui.label(activity, text, "ink2", "text_small", true);
        label.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6));
        label.setBackground(Ui.softBg(activity, tone, null));
        add(parent, label);
    }
    /**
     * An empty value is shown as a "not provided" placeholder instead of a blank line.
     */
    void pair(LinearLayout parent, String label, String value) {
        add(parent, Ui.muted(activity, label));
        add(parent, Ui.body(activity, value.isEmpty() ? "未提供" : value));
    }
    void back(Runnable action) { button(activity.content, "返回", action, false); }
    interface Pick { void use(JSONObject item); }
    /**
     * The builder may throw so that it can use the JSON calls that throw checked exceptions.
     * `execute` catches any failure and shows its message instead of sending.
     */
    interface Payload { JSONObject get() throws Exception; }

    /**
     * A dialog of labelled text inputs whose labels double as the JSON keys of the saved fields.
     * It remembers the starting values and spinner positions so that closing can ask about unsaved
     * changes.
     */
    final class FieldEditor {
        final Ui.Dlg dialog;
        final LinkedHashMap<String, EditText> inputs = new LinkedHashMap<>();
        final LinkedHashMap<String, String> initial = new LinkedHashMap<>();
        final List<BooleanSupplier> extraDirty = new ArrayList<>();
        /**
         * `show` replaces this with the key set present when the dialog opens. A field added
         * later, as in `structuredEditor`, makes the key sets differ, and `dirty()` then reports a
         * change even while that field is empty.
         */
        Set<String> originalKeys = new HashSet<>();

        FieldEditor(String title) { dialog = new Ui.Dlg(activity, title); }
        /**
         * Registers one labelled input and its starting value. The content-description key gets
         * three minimum lines and all others get one.
         */
        EditText field(String key, String value) {
            dialog.add(Ui.muted(activity, key));
            EditText input = Ui.input(activity, key, false);
            input.setText(value);
            input.setMinLines("内容说明".equals(key) ? 3 : 1);
            inputs.put(key, input); initial.put(key, value); dialog.add(input); return input;
        }
        /**
         * Records the spinner's position at the time of the call, so a spinner counts as changed
         * only if it later moves away from that position. Callers track spinners before `show`.
         */
        void track(Spinner spinner) {
            int value = spinner.getSelectedItemPosition();
            extraDirty.add(() -> spinner.getSelectedItemPosition() != value);
        }
        /**
         * Reports a change when fields were added after `show`, when any input text differs from
         * its starting value, or when any tracked spinner moved.
         */
        boolean dirty() {
            if (!originalKeys.equals(inputs.keySet())) return true;
            for (String key : inputs.keySet()) if (!inputs.get(key).getText().toString().equals(initial.get(key))) return true;
            for (BooleanSupplier supplier : extraDirty) if (supplier.getAsBoolean()) return true;
            return false;
        }
        boolean acknowledged = false;
        /**
         * Collects the current text of every input under its label, in the order the fields were
         * added. A value longer than 20000 characters throws with the field name, and `execute`
         * shows that message in the dialog.
         */
        JSONObject values() throws Exception {
            JSONObject object = new JSONObject();
            for (String key : inputs.keySet()) {
                String value = inputs.get(key).getText().toString();
                if (value.length() > 20000) throw new Exception("字段过长：" + key);
                object.put(key, value);
            }
            return object;
        }
        /**
         * Kept so that `close()` can run the same save from its unsaved-changes prompt.
         */
        Runnable save;
        /**
         * The cancel listener and key listener are attached after `dialog.show()` because the
         * dialog buttons exist only once the dialog is shown. Turning off cancel-on-back and
         * cancel-on-outside-touch sends every close through `close()`. The key listener consumes
         * both back events but acts only on key-up, so one press runs `close()` once.
         */
        void show(Runnable save) {
            originalKeys = new HashSet<>(inputs.keySet());
            this.save = save;
            dialog.cancel("关闭").confirm("保存", save); dialog.show();
            dialog.dialog.setCancelable(false); dialog.dialog.setCanceledOnTouchOutside(false);
            dialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> close());
            dialog.dialog.setOnKeyListener((d, code, event) -> {
                if (code != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) close();
                return true;
            });
        }
        /**
         * Checks run in order: a busy activity blocks closing, a lost session shows the re-login
         * prompt, and an unresolved sent result offers only close-and-check. Only after these does
         * the usual unsaved-changes question apply.
         */
        void close() {
            if (activity.busy) { dialog.error("正在核对上一步结果，请完成后再关闭。"); return; }
            if (closeForExpired(dialog)) return;
            ThreeModuleMutation result = mutations.get(dialog);
            if (result != null && result.mustCheck()) {
                new AlertDialog.Builder(activity).setTitle("先核对保存结果")
                        .setMessage("操作已获主机确认或结果尚未确认；不能重复保存。关闭后刷新核对主机记录，已填内容仍留在当前界面，取消可继续查看。")
                        .setPositiveButton("关闭并核对", (d, w) -> dialog.dismiss()).setNegativeButton("取消", null).show();
                return;
            }
            if (!dirty()) { dialog.dismiss(); return; }
            // Choosing save here runs the same runnable as the dialog's confirm button, so
            // validation and `execute` behave identically.
            new AlertDialog.Builder(activity).setTitle("未保存内容").setMessage("未保存内容会丢失，是否关闭？")
                    .setPositiveButton("保存", (d, w) -> save.run())
                    .setNegativeButton("放弃", (d, w) -> dialog.dismiss()).setNeutralButton("取消", null).show();
        }
    }

    /**
     * Empty counts as valid because it means an open bound. Otherwise the text must match four,
     * two and two digits, and a strict parse formatted back must reproduce it. A month of 13, or a
     * day past the end of its month, fails the strict parse, and a one-digit month fails the
     * pattern.
     */
    boolean validDay(String value) {
        if (value.isEmpty()) return true;
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            f.setLenient(false);
            return value.matches("\\d{4}-\\d{2}-\\d{2}") && f.format(f.parse(value)).equals(value);
        } catch (Exception ignore) { return false; }
    }
    /**
     * Shows the member's name when the id is found in the project's members. Otherwise it shows
     * the raw id, or a "no owner" placeholder when the id is empty.
     */
    String member(String id) {
        JSONObject member = ThreeModuleData.find(ThreeModuleData.array(activity.project, "members"), id);
        return member == null ? (id.isEmpty() ? "负责人未提供" : id) : member.optString("name");
    }
    /**
     * Renders a stored payload read-only. A nested object is listed as field and value lines, as
     * in library or document saves. An array is treated as stock lines and resolved through the
     * material records, falling back to the material id. Any other value is printed as key and
     * value. Array entries that are not objects are skipped.
     */
    void showDraft(JSONObject draft) {
        StringBuilder builder = new StringBuilder();
        for (String key : keys(draft)) {
            Object value = draft.opt(key);
            if (value instanceof JSONObject) {
                builder.append("填写内容\n");
                JSONObject fields = (JSONObject) value;
                for (String field : keys(fields)) builder.append(field).append("：").append(fields.optString(field)).append("\n");
            } else if (value instanceof JSONArray) {
                JSONArray rows = (JSONArray) value;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    JSONObject material = find("materials", row.optString("material"));
                    builder.append(material == null ? "物资固定编号 " + row.optString("material") : material.optString("name") + " · " + material.optString("spec")).append("：").append(row.optString("quantity")).append("\n");
                }
            } else {
                builder.append(key).append("：").append(String.valueOf(value)).append("\n");
            }
        }
        TextView body = Ui.body(activity, builder.toString());
        body.setTextIsSelectable(true);
        body.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        ScrollView scroll = new ScrollView(activity); scroll.addView(body);
        new AlertDialog.Builder(activity).setTitle("本次运行保留的填写内容")
                .setView(scroll).setPositiveButton("关闭", null).show();
    }
    /**
     * Only entries for the signed-in user in the current project that still have a stored draft
     * are shown. Entries still being sent, or already refreshed, are skipped. The loop runs over a
     * copy of the entries because the discard button removes map entries.
     */
    void pendingResults() {
        String viewerKey = uid() + ":" + activity.project.optString("id") + ":";
        for (Map.Entry<String, ThreeModuleMutation> item : new ArrayList<>(commandResults.entrySet())) {
            String key = item.getKey();
            if (!key.startsWith(viewerKey) || !commandDrafts.containsKey(key)) continue;
            ThreeModuleMutation result = item.getValue();
            if (result.state() == ThreeModuleMutation.State.SENDING || result.state() == ThreeModuleMutation.State.REFRESHED) continue;
            // The title and the explanation depend on the state. Read-back failure and other
            // must-check states get a check prompt, EDITABLE means the user confirmed the command
            // was not executed, and the remaining states mean an explicit rejection or an expired
            // login.
            JSONObject draft = commandDrafts.get(key); LinearLayout box = card(result.mustCheck() ? "上一笔操作待本人核对" : "本机保留的未完成填写", "仅保留在本次应用运行中；不自动提交、不保证应用退出后恢复。");
            add(box, Ui.body(activity, result.state() == ThreeModuleMutation.State.REFRESH_FAILED
                ? "主机已确认保存，随后读取失败。普通刷新不会自动解除待核对状态。"
                : result.mustCheck() ? "主机没有给出可核验结果。请先在记录和历史中核对；不能因版本变化再次提交。"
                : result.state() == ThreeModuleMutation.State.EDITABLE ? "本人已确认未执行；填写内容仍可查看，新的操作必须主动提交。"
                : "主机已明确拒绝或登录已失效；填写内容仍可查看，不算保存成功。"));
            button(box, "查看本机填写内容", () -> showDraft(draft), false);
            // Only must-check entries get the confirm path. Every other entry can be discarded,
            // which clears both local maps and leaves the server untouched.
            if (result.mustCheck()) button(box, "本人核对后确认结果", () -> confirmChecked(key, result), false);
            else button(box, "放弃本机填写", () -> new AlertDialog.Builder(activity)
                .setTitle("放弃本机填写").setMessage("只清除本次运行的填写缓存，不改主机记录。")
                .setPositiveButton("放弃", (d, w) -> { commandDrafts.remove(key); commandResults.remove(key);
                    activity.message("本机填写已放弃；主机记录未改变。"); })
                .setNegativeButton("取消", null).show(), false);
        }
    }
    /**
     * The guard stops a stale card from acting when the activity is busy, when the key now maps to
     * a different mutation or was removed, or when the entry no longer needs checking.
     */
    void confirmChecked(String key, ThreeModuleMutation result) {
        if (activity.busy || commandResults.get(key) != result || !result.mustCheck()) {
            activity.message("本次状态已变化，请重新核对。"); return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("本人已核对主机记录？")
                .setMessage("操作编号：" + result.requestId() + "\n请核对记录、数量、附件和历史。本次确认同步处理这一编号的编辑状态与本机标记，不自动重发。")
                .setPositiveButton("已找到操作结果", (d, w) -> finishChecked(key, result, true))
                .setNegativeButton("仍未确认", null);
        // The "verified not executed" choice is offered only when the state is UNKNOWN. A result
        // the server acknowledged can only be confirmed as found.
        if (result.state() == ThreeModuleMutation.State.UNKNOWN)
            dialog.setNeutralButton("已核实未执行", (d, w) -> new AlertDialog.Builder(activity).setTitle("明确确认未执行")
                .setMessage("已核对记录和历史并确认这一笔未执行？确认后仍须本人主动提交新操作，不自动重试。")
                .setPositiveButton("确认已核实", (d2, w2) -> finishChecked(key, result, false))
                .setNegativeButton("取消", null).show());
        dialog.show();
    }
    /**
     * The same guard runs again because the confirmation dialog can stay open while the state
     * changes underneath it. The decision for this request id is passed to `reviewPending` on a
     * background thread, and this method itself leaves both local maps unchanged.
     */
    void finishChecked(String key, ThreeModuleMutation expected, boolean found) {
        if (activity.busy || commandResults.get(key) != expected || !expected.mustCheck()) return;
        String id = expected.requestId();
        activity.run(() -> {
            activity.api.reviewPending(id, found);
            activity.message(found ? "已同步结束同一笔待核对状态，没有再次提交。"
                    : "已按本人核实未执行处理；填写保留，没有自动发出请求。");
        });
    }
    /**
     * Replaces the whole project with the server copy, then rebuilds the given screen on the UI
     * thread. The copy is dropped when the project was switched, signed out or replaced meanwhile.
     */
    void refresh(Runnable then) { JSONObject previous = activity.project; activity.run(() -> {
        // `previous` was captured on the UI thread before the background call, so the reference
        // check below can tell whether another project or session took its place during the
        // request.
        JSONObject project = (JSONObject) activity.api.call("/api/projects/" + previous.getString("id"), null);
        activity.runOnUiThread(() -> {
            // The comparison is by reference. A project object replaced in the meantime, even one
            // with the same id, causes this late copy to be dropped instead of overwriting newer
            // state.
            if (activity.project != previous) { activity.message("原页面或会话已变化，未应用迟到的刷新结果。"); return; }
            activity.project = project; then.run();
            activity.message("已从主机刷新记录与权限。写入状态仍由主机核验。");
        });
    }); }

    /**
     * Preconditions run in order: writable, not busy, payload builds, and the mutation allows
     * another send. Only after all of them is the draft stored, the mutation begun and the
     * background request started. Each early exit reports to the dialog when there is one and
     * otherwise to `activity.message`.
     */
    void execute(String action, Payload payload, Runnable done, Ui.Dlg dialog, Button button) {
        if (!writable()) {
            if (dialog != null) dialog.error(reason()); else activity.message(reason()); return;
        }
        if (activity.busy) return;
        JSONObject body;
        // The payload is copied through its string form, so the body sent and stored as the draft
        // is a separate object from whatever the builder returned. Any builder failure, such as an
        // over-long field or an incomplete category selection, ends here with its message.
        try { body = new JSONObject(payload.get().toString()); }
        catch (Exception e) { if (dialog != null) dialog.error(e.getMessage()); else activity.message(e.getMessage()); return; }
        // The project id, user and revision are captured on the UI thread before the background
        // call. The UI-thread check after the read-back compares against them to detect an account
        // or project switch.
        String project = activity.project.optString("id"), user = uid(); int revision = activity.project.optInt("revision");
        // The target part of the key is the body's "id", else its "source", else its "task", else
        // "new". For example, a stock registration has none of the three keys, so every stock
        // registration by one user in one project shares the "new" key, and `maySend` decides
        // whether another may go out.
        String resultKey = ThreeModuleMutation.logicalKey(uid(), project, action,
                body.optString("id", body.optString("source", body.optString("task", "new"))));
        // An existing mutation for the same logical key is reused, so an unresolved earlier send
        // under that key is what `maySend` checks.
        ThreeModuleMutation result = commandResults.computeIfAbsent(resultKey, key -> new ThreeModuleMutation());
        // The dialog is linked to the mutation before the send check. Even a blocked attempt lets
        // the dialog's close handler see the result that must be checked.
        if (dialog != null) mutations.put(dialog, result);
        if (!result.maySend()) {
            String message = "上一笔结果须先核对，不能重复提交；请刷新查看主机记录。";
            if (dialog != null) dialog.error(message);
            else activity.message(message);
            return;
        }
        // The draft is stored before sending so the entered content stays viewable through
        // `pendingResults` if the call fails or its outcome is unknown.
        commandDrafts.put(resultKey, body);
        result.begin();
        if (button != null) button.setEnabled(false);
        activity.run(() -> {
            JSONObject object;
            String id;
            try {
                id = result.requestId();
                // The review callback is bound before the command is sent. It refuses reviews that
                // the mutation does not accept. For an accepted notice, it removes both map
                // entries on the UI thread, but only if the key still maps to this same mutation
                // with this request id, so a newer send under the key is kept.
                activity.api.bindPendingReview(id, project, action, (notice, accepted) -> {
                    if (!result.reviewedByOwner(notice, accepted)) return false;
                    if (notice) activity.runOnUiThread(() -> {
                        if (commandResults.get(resultKey) == result && id.equals(result.requestId())) {
                            commandResults.remove(resultKey); commandDrafts.remove(resultKey);
                        }
                    });
                    return true;
                });
                // The command carries the revision read when the save started, so the server can
                // compare it with its current project revision.
                Object acknowledged = activity.api.call("/api/projects/" + project + "/command",
                    new JSONObject().put("revision", revision).put("requestId", id).put("action", action).put("payload", body));
                // A response that fails this check against the sent revision is treated like a
                // failure with an unknown outcome and goes through the catch block below.
                if (!ThreeModuleMutation.acknowledgement(acknowledged, revision))
                    throw new Exception("主机响应缺少可核验的保存确认；请先核对记录，不要重复提交。");
                object = (JSONObject) acknowledged;
                result.acknowledged();
            } catch (Exception e) {
                // Whether the server explicitly rejected the command is decided before
                // `result.failed` records the error. For a rejection, the pending review entry for
                // this request id is discarded.
                boolean rejected = ThreeModuleMutation.explicitRejection(action, e);
                result.failed(action, e);
                if (rejected) PendingReviewRegistry.discard(result.requestId());
                // A 401 marks the session expired and returns without `showResult`. The draft and
                // any unresolved mutation stay in the maps for the next sign-in.
                if (e instanceof Transport.ApiFailure && ((Transport.ApiFailure) e).status == 401) {
                    activity.runOnUiThread(() -> {
                        if (dialog != null) dialog.error("登录已失效，本次填写只在当前运行中保留。请关闭编辑后重新登录；未确认的操作仍须核对。");
                        if (button != null) button.setEnabled(false); activity.sessionExpired();
                    });
                    return;
                }
                String message = e.getMessage() == null ? "主机未返回明确结果" : e.getMessage();
                // A 503 blocks further writes for this instance with the server's message as the
                // reason. After that, `writable()` fails and the save button is not re-enabled.
                if (e instanceof Transport.ApiFailure && ((Transport.ApiFailure) e).status == 503) { writeBlocked = true; writeBlockReason = message; }
                activity.runOnUiThread(() -> {
                    if (dialog != null) dialog.error((rejected ? "保存未通过：" : "结果未确认：") + message + (rejected ? "；已填写内容保留。" : "；操作可能已送达，请核对记录，不要重复提交。"));
                    // The button comes back only for an explicit rejection while writes are not
                    // blocked. An unknown outcome keeps it disabled, so the same command cannot be
                    // sent again from this dialog.
                    activity.showResult((rejected ? "未完成：" : "结果未确认：") + message, true); if (button != null) button.setEnabled(rejected && !writeBlocked);
                });
                return;
            }
            JSONObject read;
            try {
                // The read-back loads the whole project. A response for another project id is
                // refused, so it cannot overwrite the current project.
                read = (JSONObject) activity.api.call("/api/projects/" + project, null);
                if (!project.equals(read.optString("id"))) throw new Exception("回读项目与本次操作不一致，不能覆盖当前项目。");
            } catch (Exception e) {
                // The save was acknowledged but the read-back failed. The mutation records this,
                // which shows as REFRESH_FAILED in `pendingResults`, and the entries stay stored
                // for checking.
                result.readbackFailed(e);
                String message = e.getMessage() == null ? "网络读取未完成" : e.getMessage();
                activity.runOnUiThread(() -> {
                    if (dialog != null) dialog.error("主机已确认保存，刷新未完成：" + message + "。请关闭后刷新核对；不要重复提交。");
                    if (result.needsAuthentication()) activity.sessionExpired();
                    activity.showResult("主机已确认保存，刷新未完成；请重新登录后核对结果，不要重复提交。", true);
                }); return;
            }
            activity.runOnUiThread(() -> {
                // If the user or the selected project changed while the request ran, the read-back
                // is not applied and the mutation records an unapplied read-back. The newer
                // selection is kept and the user is told to check the original records.
                if (!user.equals(uid()) || activity.project == null || !project.equals(activity.project.optString("id"))
                        || !project.equals(read.optString("id"))) {
                    result.readback(false);
                    if (dialog != null) dialog.error("主机已确认保存，但当前账号或项目已经变化；本次填写保留，请回到原账号和项目核对，不重复提交。");
                    activity.showResult("主机已确认保存；当前账号或项目已变化，未覆盖新选择，请核对原记录。", true); return;
                }
                // On success the read-back becomes the project, the pending review entry and both
                // map entries are cleared, the dialog closes, and `done` re-renders the screen
                // with the new data.
                activity.project = read; result.readback(true); PendingReviewRegistry.discard(result.requestId());
                commandResults.remove(resultKey); commandDrafts.remove(resultKey);
                if (dialog != null) dialog.dismiss(); done.run();
                activity.showResult("主机已确认保存，列表已刷新。", false);
            });
        });
    }
    /**
     * No dialog or button is passed, so errors from this path appear through `activity.message`,
     * and nothing is disabled while the command runs.
     */
    void confirm(String title, String message, String action, Payload payload, Runnable done) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("确认", (d, w) -> execute(action, payload, done, null, null))
                .setNegativeButton("取消", null).show();
    }
    /**
     * Returns false while both a user and a project are present. Otherwise it offers to close the
     * editor, leaving the draft in the in-memory maps, and returns true so the caller stops its
     * own close logic.
     */
    boolean closeForExpired(Ui.Dlg editor) {
        if (activity.signedInUser != null && activity.project != null) return false;
        new AlertDialog.Builder(activity).setTitle("关闭编辑后重新登录")
                .setMessage("本次已提交前准备的填写内容仍在当前运行的缓存中，不会自动提交。关闭编辑可继续原登录流程；未确认的操作登录后仍需本人核对。退出应用后不保证恢复。")
                .setPositiveButton("关闭编辑", (d, w) -> editor.dismiss())
                .setNegativeButton("继续查看内容", null).show();
        return true;
    }
    /**
     * Adds the same close rules as `FieldEditor.close` to a plain dialog, with the caller
     * providing the dirty check. It must run after `editor.show()` because it reads the dialog's
     * buttons. Choosing save in the prompt clicks the positive button, so the dialog's own confirm
     * handler and validation run.
     */
    void protectClose(Ui.Dlg editor, BooleanSupplier dirty) {
        editor.dialog.setCancelable(false); editor.dialog.setCanceledOnTouchOutside(false);
        Runnable close = () -> {
            if (activity.busy) { editor.error("正在核对结果，请完成后再关闭。"); return; }
            if (closeForExpired(editor)) return;
            ThreeModuleMutation result = mutations.get(editor);
            if (result != null && result.mustCheck()) {
                new AlertDialog.Builder(activity).setTitle("先核对操作结果")
                        .setMessage("操作可能已送达或已获确认。请关闭后刷新核对记录，不要重复提交。")
                        .setPositiveButton("关闭并核对", (d, w) -> editor.dismiss())
                                .setNegativeButton("取消", null).show(); return; }
            if (!dirty.getAsBoolean()) { editor.dismiss(); return; }
            new AlertDialog.Builder(activity).setTitle("未保存内容")
                    .setMessage("是否保存当前内容？保存仍须通过主机权限与状态核验。")
                    .setPositiveButton("保存", (d, w) -> editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick())
                    .setNegativeButton("放弃", (d, w) -> editor.dismiss())
                            .setNeutralButton("取消", null).show();
        };
        editor.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> close.run());
        editor.dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) close.run(); return true;
        });
    }
    /**
     * Asks for a required note, sent trimmed, then sends `action` with a copy of `data` plus the
     * target's id and the note. The dialog counts as changed as soon as the note field has any
     * text.
     */
    void noteCommand(String title, String action, JSONObject target, JSONObject data, Runnable done) {
        Ui.Dlg editor = new Ui.Dlg(activity, title); EditText note = Ui.input(activity, "原因或意见（必填）", false);
        editor.add(note).text("主机将按原权限和当前记录状态核验，历史不覆盖。").cancel("取消").confirm("确认", () -> {
            if (note.getText().toString().trim().isEmpty()) { editor.error("请填写原因或意见。"); return; }
            execute(action, () -> { JSONObject object = new JSONObject(data.toString()).put("id", target.getString("id")).put("note", note.getText().toString().trim()); return object; },
                    done, editor, editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        });
        editor.show(); protectClose(editor, () -> !note.getText().toString().isEmpty());
    }

    /**
     * The preferred index is clamped into range. For example, a lookup returning -1 selects index
     * 0, and a preferred index of 7 with four values selects index 3. An empty list leaves the
     * spinner without a selection.
     */
    Spinner select(Ui.Dlg dialog, String label, List<String> values, int preferred) {
        dialog.add(Ui.muted(activity, label)); Spinner spinner = new Spinner(activity); spinner.setMinimumHeight(Ui.dim(activity, "touch"));
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        if (!values.isEmpty()) spinner.setSelection(Math.max(0, Math.min(preferred, values.size() - 1))); dialog.add(spinner); return spinner;
    }
    /**
     * A null array yields an empty list, and each element is taken as a string.
     */
    List<String> values(JSONArray array) { ArrayList<String> values = new ArrayList<>(); for (int i = 0; array != null && i < array.length(); i++) values.add(array.optString(i)); return values; }
    /**
     * A null object yields an empty list. This is why callers can pass a missing catalog tree and
     * get no domains.
     */
    List<String> keys(JSONObject object) { ArrayList<String> values = new ArrayList<>(); if (object == null) return values; Iterator<String> i = object.keys(); while (i.hasNext()) values.add(i.next()); return values; }
    /**
     * An empty choice list shows a message instead of an empty dialog. Labels are read from `key`
     * on each item, and the tapped item is handed to `pick`.
     */
    void choose(String title, List<JSONObject> items, String key, Pick pick) {
        if (items.isEmpty()) { activity.message("当前没有符合权限与状态的记录。"); return; }
        String[] labels = new String[items.size()]; for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).optString(key);
        new AlertDialog.Builder(activity).setTitle(title).setItems(labels, (d, which) -> pick.use(items.get(which)))
                .setNegativeButton("取消", null).show();
    }

    void libraryList() {
        if (!start("专业资料库", "分类浏览 · 原件与历史 · 不作为审批流程")) return;
        // The tree is null when the project has no catalogs or no library tree. `keys(null)` is
        // empty, so no domain cards are drawn.
        JSONObject tree = activity.project.optJSONObject("catalogs") == null ? null : activity.project.optJSONObject("catalogs").optJSONObject("libraryTree");
        restricted(activity.content, "新增资料", writable() && role("manager", "executor", "template_admin"), () -> libraryEditor(null));
        // The filter summary substitutes readable "all" labels for each dimension still set to
        // "all".
        button(card("查询与分类", (libDomain.equals("all") ? "全部资料库" : libDomain) + " · " + (libGroup.equals("all") ? "全部业务分类" : libGroup) + " · " + (libDiscipline.equals("all") ? "全部专业" : libDiscipline)),
                "查询名称、记录人及分类", this::libraryFilters, false);
        List<JSONObject> records = ThreeModuleData.library(activity.project, libDomain, libGroup, libDiscipline, libQuery);
        // Per-domain cards appear only when neither a domain nor a query is set, and the domain
        // named 现场影像资料 is always left out. Each count keeps the discipline filter but ignores the
        // group and query.
        if (libDomain.equals("all") && libQuery.isEmpty()) for (String domain : keys(tree)) {
            if ("现场影像资料".equals(domain)) continue;
            List<JSONObject> domainRecords = ThreeModuleData.library(activity.project, domain, "all", libDiscipline, "");
            button(card(domain + " · " + domainRecords.size(), String.join(" / ", keys(tree.optJSONObject(domain)))), "查看此资料库", () -> { libDomain = domain; libGroup = "all"; libraryList(); }, false);
        }
        LinearLayout result = card("资料记录 · " + records.size(), "附件数按当前记录返回；缺失实物不会显示成可下载。");
        // Comparing against the raw library rows separates an empty project from a filter that
        // matched nothing, so the two cases get different advice.
        if (records.isEmpty()) add(result, Ui.body(activity, rows("library").length() == 0 ? "暂无资料。具备权限时可新增资料。" : "当前筛选没有资料，请调整分类、专业或查询条件。"));
        for (JSONObject record : records) {
            LinearLayout item = card(record.optString("name"), record.optString("domain") + " / " + record.optString("group") + " / " + record.optString("category"));
            pair(item, "专业 · 记录人", record.optString("discipline") + " · " + record.optString("creatorName")); pair(item, "原件", ThreeModuleData.array(record, "files").length() + " 份");
            button(item, "查看资料", () -> libraryDetail(record), false); RecordDeletion.add(activity, item, "library", record);
        }
        // An empty id exports the whole authorized library scope as one ZIP. The file name then
        // uses the "authorized scope" wording instead of an id prefix.
        restricted(activity.content, "导出当前授权资料记录及原件 ZIP", internal(), () -> export("library", "", "zip", null));
        notice("ZIP 按主机授权资料范围导出，不宣称按本页筛选导出。合同保存与归档不等于财务记账。", "blue_soft");
        button(activity.content, "重置筛选", () -> { libDiscipline = "all"; libGroup = "all"; libDomain = "all"; libQuery = ""; libraryList(); }, false);
        button(activity.content, "刷新资料", () -> refresh(this::libraryList), false);
        back(() -> MobileFullBusiness.showProjectBoard(activity));
    }

    /**
     * The labels and keys lists are parallel, with index 0 standing for "all". The group spinner
     * starts with a single placeholder and is refilled whenever the domain spinner reports a
     * selection, including its first automatic report, from the groups of the chosen domain. The
     * `groups` list holds the keys, with "all" first, and is shared with the confirm handler.
     */
    void libraryFilters() {
        Ui.Dlg editor = new Ui.Dlg(activity, "查询专业资料");
        JSONObject tree = activity.project.optJSONObject("catalogs") == null ? null : activity.project.optJSONObject("catalogs").optJSONObject("libraryTree");
        List<String> domainLabels = new ArrayList<>(); domainLabels.add("全部资料库"); List<String> domainKeys = new ArrayList<>(); domainKeys.add("all");
        for (String domain : keys(tree)) if (!"现场影像资料".equals(domain)) { domainLabels.add(domain); domainKeys.add(domain); }
        Spinner domain = select(editor, "资料库", domainLabels, domainKeys.indexOf(libDomain));
        List<String> disciplines = Arrays.asList("全部专业", "土建", "矿建", "机电", "通用");
        Spinner discipline = select(editor, "专业", disciplines, Arrays.asList("all", "土建", "矿建", "机电", "通用").indexOf(libDiscipline));
        EditText query = Ui.input(activity, "名称、记录人、分类", false); query.setText(libQuery); editor.add(query); Spinner group = select(editor, "业务分类", Arrays.asList("全部业务分类"), 0);
        // `groups` keeps the "all" key at index 0 while the visible list shows a label there. The
        // previously chosen group is reselected if it exists under the new domain; otherwise index
        // 0 is selected.
        final List<String> groups = new ArrayList<>(); domain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int i, long id) { groups.clear(); groups.add("all"); groups.addAll(keys(tree == null ? null : tree.optJSONObject(domainKeys.get(i)))); List<String> names = new ArrayList<>(groups); names.set(0, "全部业务分类"); group.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names)); group.setSelection(Math.max(0, groups.indexOf(libGroup))); } public void onNothingSelected(AdapterView<?> p) {} });
        editor.cancel("取消").confirm("查询", new LibraryFilterQuery(this, domainKeys, domain, groups, group, discipline, disciplines, query, editor));
        editor.show();
    }
    /**
     * An empty `groups` list means the domain listener never ran, so the group falls back to
     * "all". Discipline index 0 means "all". Every other discipline label equals its key, so the
     * label is stored directly.
     */
    void applyLibraryFilters(List<String> domainKeys, Spinner domain, List<String> groups, Spinner group, Spinner discipline, List<String> disciplines, EditText query, Ui.Dlg editor) {
        libDomain = domainKeys.get(domain.getSelectedItemPosition()); libGroup = groups.isEmpty() ? "all" : groups.get(group.getSelectedItemPosition()); libDiscipline = discipline.getSelectedItemPosition() == 0 ? "all" : disciplines.get(discipline.getSelectedItemPosition()); libQuery = query.getText().toString(); editor.dismiss(); libraryList();
    }
    /**
     * The record is looked up again by id in the current project because the summary may come from
     * an older project copy. If it is gone, the list is rendered first so the message appears over
     * it.
     */
    void libraryDetail(JSONObject summary) {
        JSONObject record = find("library", summary.optString("id"));
        if (record == null) { libraryList(); activity.message("此记录已不在当前可见范围，请刷新核对。"); return; }
        if (!start(record.optString("name"), "专业资料库 · 原件、内容版本与操作记录分别展示")) return;
        RecordDeletion.add(activity, activity.content, "library", record);
        LinearLayout overview = card("基本信息", record.optString("domain") + " / " + record.optString("category"));
        pair(overview, "专业", record.optString("discipline")); pair(overview, "业务组", record.optString("group"));
        pair(overview, "记录人 · 建立时间", record.optString("creatorName") + " · " + record.optString("created"));
        // The sections appear in a fixed order: structured content, originals, fixed versions,
        // then operation history.
        fields(card("内容说明", null), record.optJSONObject("fields")); files(record, "原件"); versions(record, "library"); history(record);
        // Add content, upload and reclassify all use the same library edit permission combined
        // with `writable()`.
        restricted(activity.content, "补充内容", writable() && ThreeModuleData.libraryEdit(activity.project, activity.signedInUser, record), () -> libraryEditor(record));
        restricted(activity.content, "上传原件", writable() && ThreeModuleData.libraryEdit(activity.project, activity.signedInUser, record), () -> activity.pickAttachment("library", record.optString("id")));
        restricted(activity.content, "调整分类", writable() && ThreeModuleData.libraryEdit(activity.project, activity.signedInUser, record), () -> classification(record));
        restricted(activity.content, "导出本记录与原件 ZIP", internal(), () -> export("library", record.optString("id"), "zip", null));
        // The Word export is offered only when the record has a structured fields object to fill
        // it from.
        restricted(activity.content, "导出填写内容 Word（排版待验收）", internal() && record.optJSONObject("fields") != null, () -> export("library", record.optString("id"), "docx", null));
        notice("专业资料库没有统一审批状态；此处不设提交审核或财务记账入口。", "blue_soft");
        // The section layout is applied after every card has been added.
        back(this::libraryList); RecordSectionLayout.apply(activity);
    }
    /**
     * Missing or empty fields show a single placeholder line instead of an empty card.
     */
    void fields(LinearLayout box, JSONObject fields) {
        if (fields == null || fields.length() == 0) { add(box, Ui.body(activity, "暂无结构化内容。")); return; }
        for (String key : keys(fields)) pair(box, key, fields.optString(key));
    }
    /**
     * The owner's `files` array holds ids that are looked up in the project-level file metadata.
     * An id without metadata shows a warning row instead of preview and download buttons. Sizes
     * are shown in KB with one decimal, so 1536 bytes reads as 1.5 KB.
     */
    void files(JSONObject owner, String title) {
        JSONArray names = ThreeModuleData.array(owner, "files"); JSONArray metadata = ThreeModuleData.array(activity.project, "files");
        LinearLayout box = card(title + " · " + names.length(), "预览和另存原件分别操作；Word 仅提取文字预览，不编辑原件排版。");
        if (names.length() == 0) add(box, Ui.body(activity, "暂无原件。"));
        for (int i = 0; i < names.length(); i++) {
            JSONObject file = ThreeModuleData.find(metadata, names.optString(i));
            if (file == null) { add(box, Ui.label(activity, "原件元数据缺失或当前无权访问，请刷新核对。", "warn", "text_small", false)); continue; }
            LinearLayout row = Ui.card(activity); pair(row, file.optString("name"), String.format(Locale.ROOT, "%.1f KB", file.optLong("size") / 1024d));
            restricted(row, "预览", internal(), () -> OriginalBrowser.preview(activity, file));
            restricted(row, "下载原件", internal(), () -> activity.download(file));
            add(box, row);
        }
    }
    /**
     * Versions are listed from the last array entry to the first, so the most recently appended
     * version is at the top.
     */
    void versions(JSONObject owner, String kind) {
        LinearLayout box = card("历史固定版本", null); JSONArray versions = ThreeModuleData.array(owner, "versions");
        if (versions.length() == 0) { add(box, Ui.body(activity, "暂无历史固定版本。")); return; }
        for (int i = versions.length() - 1; i >= 0; i--) { JSONObject version = versions.optJSONObject(i); if (version == null) continue;
            button(box, "V" + version.optInt("n") + " · " + version.optString("at") + " · " + version.optString("name"), () -> versionDetail(owner, version, kind), false); }
    }
    /**
     * Word export of a version's fields is offered only for library and document records;
     * templates get an explanatory note instead. The back button returns to the detail screen
     * matching `kind`.
     */
    void versionDetail(JSONObject owner, JSONObject version, String kind) {
        if (!start("V" + version.optInt("n") + " · " + owner.optString("name"), "历史版本只读；内容和原件按该固定版本核对")) return;
        fields(card("当时填写内容", version.optString("at")), version.optJSONObject("fields")); files(version, "本版原件");
        if (!"library".equals(kind) && !"document".equals(kind)) {
            add(activity.content, Ui.muted(activity, "当前主机不支持模板历史填写内容导出 Word；可查看固定内容和保存已有原件。模板历史 Word 导出单列为建议能力。"));
        } else restricted(activity.content, "导出本版填写内容 Word", internal() && version.optJSONObject("fields") != null, () -> export(kind, owner.optString("id"), "docx", version.optInt("n")));
        back(() -> { if ("library".equals(kind)) libraryDetail(owner); else if ("document".equals(kind)) documentDetail(owner); else templateDetail(owner); });
    }
    /**
     * Entries are listed from last to first, so the latest action appears at the top.
     */
    void history(JSONObject owner) {
        LinearLayout box = card("操作记录", "账号操作记录与台账姓名分开保存"); JSONArray rows = ThreeModuleData.array(owner, "history");
        if (rows.length() == 0) add(box, Ui.body(activity, "暂无操作记录。"));
        for (int i = rows.length() - 1; i >= 0; i--) { JSONObject row = rows.optJSONObject(i); if (row != null) pair(box, row.optString("at") + " · " + row.optString("name"), row.optString("action") + "\n" + row.optString("note")); }
    }
    /**
     * People, acceptance and project exports use `bytesExport`; every other kind is fetched with a
     * plain GET. The bytes are parked on the activity and the system save picker opens with
     * request code SAVE. The MIME type follows the format, and "print" is saved as HTML. An empty
     * id names the file after the authorized scope; otherwise the first eight characters of the id
     * are used.
     */
    void export(String kind, String id, String format, Integer version) {
        if (!internal()) { activity.message(reason()); return; }
        activity.run(() -> {
            String path = ThreeModuleData.exportPath(activity.project.getString("id"), kind, id, format, version);
            byte[] data = "person".equals(kind) || "acceptance".equals(kind) || "project".equals(kind)
                    ? activity.api.bytesExport(path, null) : activity.api.bytes(path, "GET", null);
            activity.pendingDownload = data;
            activity.downloadName = "工程协同-" + (id.isEmpty() ? "授权范围" : id.substring(0, 8)) + "-" + date() + "." + ("print".equals(format) ? "html" : format);
            activity.runOnUiThread(() -> {
                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT); save.setType("print".equals(format) ? "text/html" : "docx".equals(format) ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : "zip".equals(format) ? "application/zip" : "csv".equals(format) ? "text/csv" : "application/json");
                save.addCategory(Intent.CATEGORY_OPENABLE); save.putExtra(Intent.EXTRA_TITLE, activity.downloadName); activity.startActivityForResult(save, MainActivity.SAVE);
            });
            activity.message("主机已生成导出，请选择设备保存位置；保存后仍会回读核验。");
        });
    }
    /**
     * A null target creates a new record and a non-null target supplements the existing fields.
     * For a new record the name input is registered like any other field, so `values()` returns it
     * and it is removed from the fields before sending. When there are no existing fields, one
     * content-description field is offered.
     */
    void libraryEditor(JSONObject target) {
        FieldEditor editor = new FieldEditor(target == null ? "新增专业资料" : "补充资料内容");
        EditText name = target == null ? editor.field("资料名称", "") : null;
        JSONObject values = target == null ? new JSONObject() : target.optJSONObject("fields");
        List<String> keys = keys(values); if (keys.isEmpty()) keys.add("内容说明"); for (String key : keys) editor.field(key, values == null ? "" : values.optString(key));
        // The discipline preselects index 3, the last entry in the list. The discipline and
        // category pickers exist only for new records.
        Spinner discipline = target == null ? select(editor.dialog, "专业", Arrays.asList("土建", "矿建", "机电", "通用"), 3) : null;
        CategoryPicker category = target == null ? new CategoryPicker(editor.dialog) : null;
        if (discipline != null) editor.track(discipline); if (category != null) { editor.track(category.domain); editor.track(category.group); editor.track(category.category); }
        editor.dialog.muted("保存后可继续上传原件；网页字段与 Word 原件分别保存。专业资料不走审批。 ");
        editor.show(() -> {
            // The name check applies only to new records, because supplements have no name field.
            if (name != null && name.getText().toString().trim().isEmpty()) { editor.dialog.error("请填写资料名称。"); return; }
            execute(target == null ? "library.create" : "library.save", () -> {
                JSONObject data = editor.values(); if (target == null) data.remove("资料名称");
                JSONObject payload = new JSONObject().put("fields", data);
                // Discipline and category are sent only on create. `appendTo` throws when the
                // category tree is incomplete, and `execute` turns that into a dialog error
                // instead of sending.
                if (target == null) { payload.put("name", name.getText().toString().trim()).put("discipline", Arrays.asList("土建", "矿建", "机电", "通用").get(discipline.getSelectedItemPosition())); category.appendTo(payload); }
                else payload.put("id", target.getString("id")); return payload;
            }, () -> libraryList(), editor.dialog, editor.dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        });
    }
    /**
     * The domain named 现场影像资料 is removed from the choices. With no domains left, nothing opens.
     */
    void classification(JSONObject target) {
        JSONObject tree = activity.project.optJSONObject("catalogs") == null ? null : activity.project.optJSONObject("catalogs").optJSONObject("libraryTree"); List<String> domains = keys(tree);
        domains.remove("现场影像资料"); if (domains.isEmpty()) { activity.message("主机没有返回可用分类目录。不会新建分类。"); return; }
        Ui.Dlg editor = new Ui.Dlg(activity, "调整分类 · 三级联动"); Spinner domain = select(editor, "资料库", domains, domains.indexOf(target.optString("domain")));
        // Selecting a domain refills the groups from the tree and preselects the record's current
        // group when it exists there. Until the listeners fire, each spinner shows a loading
        // placeholder.
        Spinner group = select(editor, "业务组", Arrays.asList("加载分类"), 0); Spinner category = select(editor, "分类", Arrays.asList("加载分类"), 0); List<String> groups = new ArrayList<>(), categories=new ArrayList<>(); domain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){groups.clear();groups.addAll(keys(tree.optJSONObject(domains.get(i)))); group.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, groups));group.setSelection(Math.max(0,groups.indexOf(target.optString("group"))));}public void onNothingSelected(AdapterView<?> p){}});
        // Selecting a group refills the categories from the array under that group in the chosen
        // domain, preselecting the record's current category. A missing branch or an out-of-range
        // index leaves the list empty.
        group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){categories.clear(); JSONObject branch=tree.optJSONObject(domains.get(domain.getSelectedItemPosition())); if(branch!=null&&i<groups.size())categories.addAll(values(branch.optJSONArray(groups.get(i)))); category.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, categories));category.setSelection(Math.max(0,categories.indexOf(target.optString("category"))));}public void onNothingSelected(AdapterView<?> p){}});
        editor.muted("沿用主机分类目录；保存写入操作记录，不新增分类管理。").cancel("取消").confirm("保存分类", new ClassificationSave(this, groups, categories, editor, target, domains, domain, group, category));
        // The dialog counts as changed when the selected domain, group or category differs from
        // the record's stored values. Group and category are compared only once their lists are
        // filled.
        editor.show(); protectClose(editor, () -> !domains.get(domain.getSelectedItemPosition()).equals(target.optString("domain"))||!groups.isEmpty()&&!groups.get(group.getSelectedItemPosition()).equals(target.optString("group"))||!categories.isEmpty()&&!categories.get(category.getSelectedItemPosition()).equals(target.optString("category")));
    }
    /**
     * Saving refuses an incomplete selection: either list being empty means the cascade did not
     * fill, and nothing is sent.
     */
    void saveClassification(List<String> groups, List<String> categories, Ui.Dlg editor, JSONObject target, List<String> domains, Spinner domain, Spinner group, Spinner category) {
        if(groups.isEmpty()||categories.isEmpty()){editor.error("分类目录不完整，请刷新核对。");return;} execute("library.classify", () -> new JSONObject().put("id", target.getString("id")).put("domain", domains.get(domain.getSelectedItemPosition())).put("group", groups.get(group.getSelectedItemPosition())).put("category", categories.get(category.getSelectedItemPosition())), () -> libraryDetail(target), editor, editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
    /**
     * Runs the same domain, group and category cascade as `classification` for new records,
     * without preselecting an existing value. The domain defaults to "其他资料" when that domain
     * exists, otherwise to index 0. `appendTo` throws unless all three lists are filled.
     */
    final class CategoryPicker {
        final JSONObject tree; final List<String> domains; final Spinner domain, group, category; final List<String> groups=new ArrayList<>(), categories=new ArrayList<>();
        CategoryPicker(Ui.Dlg dialog){JSONObject c=activity.project.optJSONObject("catalogs");tree=c==null?null:c.optJSONObject("libraryTree");domains=keys(tree);domains.remove("现场影像资料");domain=select(dialog,"资料库（现有分类）",domains,Math.max(0,domains.indexOf("其他资料")));group=select(dialog,"业务组",Arrays.asList("请选择"),0);category=select(dialog,"分类",Arrays.asList("请选择"),0);domain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){groups.clear();groups.addAll(keys(tree.optJSONObject(domains.get(i))));group.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,groups));}public void onNothingSelected(AdapterView<?>p){}});group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){categories.clear();JSONObject branch=tree.optJSONObject(domains.get(domain.getSelectedItemPosition()));if(branch!=null&&i<groups.size())categories.addAll(values(branch.optJSONArray(groups.get(i))));category.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,categories));}public void onNothingSelected(AdapterView<?>p){}});if(domains.isEmpty())dialog.error("主机未返回可用分类，请刷新核对；不能新建分类。");}
        void appendTo(JSONObject payload)throws Exception{if(domains.isEmpty()||groups.isEmpty()||categories.isEmpty())throw new Exception("分类目录不完整，请刷新核对。");payload.put("domain",domains.get(domain.getSelectedItemPosition())).put("group",groups.get(group.getSelectedItemPosition())).put("category",categories.get(category.getSelectedItemPosition()));}}

    void documentsList() {
        if (!start("资料事项", "任务资料关联事项；内部归档不等于甲方验收")) return;
        // The tab buttons are drawn before branching, so the templates view keeps the switcher and
        // returns early after `templatesList()` fills the rest.
        segments(new String[]{"documents","templates"}, new String[]{"任务资料","模板库"}, docTab, value -> { docTab = value; documentsList(); });
        if ("templates".equals(docTab)) { templatesList(); return; }
        button(activity.content, "查询资料名称、关联事项和状态", this::documentFilters, false);
        restricted(activity.content, "从已发布模板生成独立副本", writable() && role("executor", "manager"), this::copyStep1);
        List<JSONObject> records = ThreeModuleData.documents(activity.project, docStatus, docQuery);
        // Comparing against the raw rows separates "no documents yet" from "the filter matched
        // nothing".
        if (records.isEmpty()) notice(rows("documents").length() == 0 ? "暂无任务资料。由事项负责人调用已发布模板生成独立副本。" : "当前筛选没有资料，请调整状态或名称。", "blue_soft");
        for (JSONObject record : records) {
            // The linked task and source template may be outside the viewer's scope. Each then
            // falls back to a placeholder or to the raw source id.
            JSONObject task = find("tasks", record.optString("task")); JSONObject template = find("templates", record.optString("source"));
            LinearLayout box = card(record.optString("name"), (task == null ? "关联事项不可见" : task.optString("title")) + " · " + member(task == null ? "" : task.optString("owner")));
            badge(box, ThreeModuleData.state(record.optString("status")), record.optString("status"));
            pair(box, "来源模板", (template == null ? record.optString("source") : template.optString("name")) + " V" + record.optInt("sourceVersion"));
            button(box, "查看资料与办理", () -> documentDetail(record), false); RecordDeletion.add(activity, box, "document", record);
        }
        button(activity.content, "刷新资料事项", () -> refresh(this::documentsList), false);
        back(() -> MobileFullBusiness.showProjectBoard(activity));
    }

    void documentFilters() {
        // The status keys run parallel to the status labels. An unknown stored status gives -1,
        // which `select` clamps to "all".
        Ui.Dlg editor = new Ui.Dlg(activity, "筛选任务资料"); List<String> keys = Arrays.asList("all","draft","review","returned","archived");
        Spinner status = select(editor, "状态", Arrays.asList("全部状态","草稿","待审核","已退回","已归档"), keys.indexOf(docStatus));
        EditText query = Ui.input(activity, "资料名称或关联事项", false); query.setText(docQuery); editor.add(query).cancel("取消").confirm("查询", () -> { docStatus=keys.get(status.getSelectedItemPosition()); docQuery=query.getText().toString(); editor.dismiss(); documentsList(); });
        editor.show();
    }
    /**
     * A template counts as published only when it is flagged active and has at least one version.
     * The badge shows the version count as the current V number. An inactive template with
     * versions is shown as disabled, and one without versions as unpublished.
     */
    void templatesList() {
        restricted(activity.content, "新建模板草稿", writable() && role("template_admin"), this::newTemplate);
        JSONArray templates = rows("templates"); if (templates.length() == 0) notice("暂无模板。仅有已发布且启用的模板可用于新建副本。", "blue_soft");
        for (int i = 0; i < templates.length(); i++) { JSONObject template = templates.optJSONObject(i); if (template == null) continue;
            JSONArray versions = ThreeModuleData.array(template, "versions"); boolean active = template.optBoolean("active") && versions.length() > 0;
            LinearLayout box = card(template.optString("name"), template.optString("discipline") + " · " + template.optString("purpose"));
            badge(box, active ? "已发布 · V" + versions.length() : (versions.length() > 0 ? "已停用 · 已生成副本不受影响" : "未发布"), active ? "archived" : "draft");
            button(box, "查看模板及版本", () -> templateDetail(template), false); RecordDeletion.add(activity, box, "template", template);
        }
        notice("模板发布或停用只影响后续调用；修改独立资料副本不会修改原模板。", "blue_soft");
        button(activity.content, "刷新模板", () -> refresh(this::documentsList), false);
        back(() -> { docTab = "documents"; documentsList(); });
    }
    /**
     * The template is looked up again by id. If it is missing, the documents list is rendered
     * instead. The next-version draft's fields and files come from its draft object, separate from
     * the published versions.
     */
    void templateDetail(JSONObject summary) {
        JSONObject template = find("templates", summary.optString("id")); if (template == null) { documentsList(); return; }
        if (!start(template.optString("name"), "模板库 · 下一版草稿与已发布固定版本分开")) return;
        RecordDeletion.add(activity, activity.content, "template", template);
        JSONObject draft = template.optJSONObject("draft"); fields(card("下一版草稿", template.optString("purpose")), draft == null ? null : draft.optJSONObject("fields"));
        if (draft != null) files(draft, "草稿原件"); versions(template, "template"); history(template);
        restricted(activity.content, "编辑下一版草稿", writable() && role("template_admin"), () -> structuredEditor(template, "template"));
        restricted(activity.content, "上传下一版原件", writable() && role("template_admin"), () -> activity.pickAttachment("template", template.optString("id")));
        restricted(activity.content, "发布固定模板版本", writable() && role("template_admin"), () -> noteCommand("发布模板版本", "template.publish", template, new JSONObject(), () -> templateDetail(template)));
        // The disable action is offered only while the template is active, and both publish and
        // disable require a note.
        if (template.optBoolean("active")) restricted(activity.content, "停用模板（已有副本不受影响）", writable() && role("template_admin"), () -> noteCommand("停用模板", "template.disable", template, new JSONObject(), () -> templateDetail(template)));
        back(() -> { docTab = "templates"; documentsList(); }); RecordSectionLayout.apply(activity);
    }
    void newTemplate() {
        // Name and purpose are required. The template is created with empty fields, and discipline
        // defaults to the last entry.
        FieldEditor editor = new FieldEditor("新建模板草稿"); EditText name = editor.field("模板名称", ""), purpose = editor.field("用途", "");
        Spinner discipline = select(editor.dialog, "专业", Arrays.asList("土建", "矿建", "机电", "通用"), 3); editor.track(discipline);
        editor.dialog.muted("新建草稿不等于发布，内容和原件填妥后另行发布。");
        editor.show(() -> { if (name.getText().toString().trim().isEmpty() || purpose.getText().toString().trim().isEmpty()) { editor.dialog.error("模板名称和用途必填。"); return; }
            execute("template.create", () -> new JSONObject().put("name", name.getText().toString().trim()).put("purpose", purpose.getText().toString().trim()).put("discipline", Arrays.asList("土建","矿建","机电","通用").get(discipline.getSelectedItemPosition())).put("fields", new JSONObject()), this::documentsList, editor.dialog, editor.dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)); });
    }
    void documentDetail(JSONObject summary) {
        // The record is looked up again in the current project. If it is out of scope, the list is
        // rendered and a message asks for a refresh.
        JSONObject record = find("documents", summary.optString("id")); if (record == null) { documentsList(); activity.message("资料不在当前可见范围，请刷新核对。"); return; }
        if (!start("资料详情 · " + record.optString("name"), "填写内容、Word 原件、固定版本分别保存")) return;
        RecordDeletion.add(activity, activity.content, "document", record);
        JSONObject task = find("tasks", record.optString("task")), template = find("templates", record.optString("source"));
        LinearLayout overview = card("关联事项", task == null ? "关联事项不可见" : task.optString("title")); pair(overview,"当前负责人", member(task == null ? "" : task.optString("owner"))); pair(overview,"来源模板", (template == null?record.optString("source"):template.optString("name")) + " V" + record.optInt("sourceVersion")); badge(overview, ThreeModuleData.state(record.optString("status")), record.optString("status"));
        if (task != null) { pair(overview,"事项截止日期", task.optString("due")); button(overview,"跳转关联事项", () -> activity.showTask(task), false); }
        fields(card("结构化填写内容", null), record.optJSONObject("fields")); files(record, "Word 原件及其他附件（独立保存）"); versions(record, "document"); history(record);
        restricted(activity.content, "继续填写", writable() && ThreeModuleData.documentEdit(activity.project, activity.signedInUser, record), () -> structuredEditor(record, "document"));
        restricted(activity.content, "上传文件副本", writable() && ThreeModuleData.documentEdit(activity.project, activity.signedInUser, record), () -> activity.pickAttachment("document", record.optString("id")));
        // Submitting goes through `confirm`, so there is no editor dialog. Errors appear as
        // activity messages and the re-render shows the fixed version.
        restricted(activity.content, "提交固定版本审核", writable() && ThreeModuleData.documentEdit(activity.project, activity.signedInUser, record), () -> confirm("提交资料审核", "将固定当前填写内容和原件；审核人不得是当前事项负责人或此固定版本提交人。", "document.submit", () -> new JSONObject().put("id", record.getString("id")), () -> documentDetail(record)));
        restricted(activity.content, "审核通过", writable() && ThreeModuleData.documentReview(activity.project, activity.signedInUser, record), () -> reviewDocument(record, true));
        restricted(activity.content, "审核退回", writable() && ThreeModuleData.documentReview(activity.project, activity.signedInUser, record), () -> reviewDocument(record, false));
        restricted(activity.content, "发起修订（保留历史）", writable() && ThreeModuleData.documentRevise(activity.project, activity.signedInUser, record), () -> noteCommand("发起资料修订", "document.revise", record, new JSONObject(), () -> documentDetail(record)));
        restricted(activity.content, "导出填写内容 Word（排版待验收）", internal(), () -> export("document", record.optString("id"), "docx", null));
        restricted(activity.content, "导出此资料及原件 ZIP", internal(), () -> export("document", record.optString("id"), "zip", null));
        button(activity.content, "甲方办理记录", () -> clientRecords(record.optString("task")), false);
        notice("审核人不得是当前事项负责人或该固定版本提交人。内部归档不等于甲方验收；固定版本不能直接覆盖。", "blue_soft");
        back(this::documentsList); RecordSectionLayout.apply(activity);
    }
    /**
     * Building the pass flag can throw a checked JSON exception, which is turned into a message
     * instead of opening the note dialog.
     */
    void reviewDocument(JSONObject record, boolean pass) { try { noteCommand(pass ? "审核通过资料" : "审核退回资料", "document.review", record, new JSONObject().put("pass", pass), () -> documentDetail(record)); } catch (Exception e) { activity.message(e.getMessage()); } }
    void clientRecords(String taskId) {
        if (!start("甲方办理记录", "内部归档与甲方复核、验收分别记录")) return;
        // Keeps only submissions whose source is this task id and counts them, so an empty result
        // can say that no record does not mean acceptance.
        JSONArray rows = rows("submissions"); int count = 0; for (int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i); if(row==null||!taskId.equals(row.optString("source"))) continue; count++; LinearLayout box=card(row.optString("type")+" · "+ThreeModuleData.state(row.optString("status")), row.optString("created")); pair(box,"固定提交",row.optString("id")); history(row);}
        if(count==0) notice("当前可见范围没有此事项的甲方办理记录，不等于已经验收。", "blue_soft"); back(this::documentsList);
    }

    /**
     * In template mode the editor loads the draft's fields; otherwise it loads the record's own
     * fields. Either way, saving sends the record id with all current field values under an action
     * chosen by mode.
     */
    void structuredEditor(JSONObject record, String mode) {
        JSONObject values = "template".equals(mode)? (record.optJSONObject("draft")==null?null:record.optJSONObject("draft").optJSONObject("fields")): record.optJSONObject("fields");
        FieldEditor editor = new FieldEditor("template".equals(mode) ? "编辑下一版模板草稿" : "继续填写 · 草稿"); List<String> keys = keys(values); if (keys.isEmpty()) keys.add("内容说明"); for (String key : keys) editor.field(key, values==null?"":values.optString(key));
        // New fields are capped at 30 inputs in total. A name is trimmed and refused when empty,
        // longer than 80 characters, a reserved object-property name, or already present. Refusal
        // is signalled by throwing from the input callback. An added field changes the key set, so
        // the editor then counts as changed.
        editor.dialog.muted("结构化填写独立保存；Word 原件不能在这里编辑排版。"); Button add = Ui.secondary(activity,"增加结构化字段"); editor.dialog.add(add); add.setOnClickListener(v -> { if (editor.inputs.size()>=30) {editor.dialog.error("最多30个字段。");return;} activity.input("新增结构化字段", "字段名称（不能重复）", false, nameText -> { String name=nameText.trim(); if(name.isEmpty()||name.length()>80||Arrays.asList("__proto__","constructor","prototype").contains(name)||editor.inputs.containsKey(name)) throw new Exception("字段名称无效或已存在。"); editor.field(name,""); }); });
        editor.show(() -> execute("template".equals(mode)?"template.save":"document.save", () -> new JSONObject().put("id", record.getString("id")).put("fields", editor.values()), () -> { if("template".equals(mode)) templateDetail(record); else documentDetail(record); }, editor.dialog, editor.dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
    }
    /**
     * Offers only tasks this user handles that are not closed. Each later step receives the
     * earlier choices as arguments.
     */
    void copyStep1() { List<JSONObject> tasks=new ArrayList<>(); JSONArray all=rows("tasks"); for(int i=0;i<all.length();i++){JSONObject t=all.optJSONObject(i); if(t!=null&&ThreeModuleData.handles(activity.project,activity.signedInUser,t)&&!"closed".equals(t.optString("status")))tasks.add(t);} choose("① 选择自己负责的关联事项",tasks,"title",this::copyStep2); }
    /**
     * Only templates that are active and have at least one published version are offered as
     * sources.
     */
    void copyStep2(JSONObject task){ List<JSONObject> templates=new ArrayList<>(); JSONArray all=rows("templates"); for(int i=0;i<all.length();i++){JSONObject t=all.optJSONObject(i); if(t!=null&&t.optBoolean("active")&&ThreeModuleData.array(t,"versions").length()>0)templates.add(t);} choose("② 选择已发布且启用的模板",templates,"name",t->copyStep3(task,t)); }
    /**
     * Counts existing documents for the chosen task. When there are any, the user must explicitly
     * confirm another copy, or can jump to the list filtered by the task's title. With none, a
     * simpler confirmation leads straight to naming.
     */
    void copyStep3(JSONObject task, JSONObject template){ int existing=0; JSONArray all=rows("documents"); for(int i=0;i<all.length();i++){JSONObject d=all.optJSONObject(i); if(d!=null&&task.optString("id").equals(d.optString("task")))existing++;} AlertDialog.Builder b = existing>0 ? new AlertDialog.Builder(activity).setTitle("③ 确认另建独立副本").setMessage("此事项已有 "+existing+" 份资料。另建不会覆盖旧资料；确认再建立独立副本？").setPositiveButton("确认另建",(d,w)->copyStep4(task,template,true)).setNegativeButton("继续已有资料",(d,w)->{ docQuery=task.optString("title"); documentsList(); }).setNeutralButton("取消",null) : new AlertDialog.Builder(activity).setTitle("③ 核对独立副本").setMessage("将复制模板当前已发布字段和原件。修改副本不修改原模板。").setPositiveButton("继续命名",(d,w)->copyStep4(task,template,false)).setNegativeButton("取消",null); b.show(); }
    /**
     * The default name joins the template name and the task title. The payload carries the task
     * id, so the logical key targets that task, and the "another" flag tells the server whether a
     * further copy was confirmed.
     */
    void copyStep4(JSONObject task,JSONObject template,boolean another){ FieldEditor editor=new FieldEditor("④ 命名资料副本"); EditText name=editor.field("资料名称",template.optString("name")+"-"+task.optString("title")); editor.dialog.text("⑤ 生成独立草稿\n关联事项："+task.optString("title")+"\n负责人："+member(task.optString("owner"))+"\n来源："+template.optString("name")+" V"+ThreeModuleData.array(template,"versions").length()).muted("负责人、截止日期及进度仍属于关联事项，不另建任务数据。"); editor.show(()->{ if(name.getText().toString().trim().isEmpty()){editor.dialog.error("请填写资料名称。");return;} execute("document.create", ()->new JSONObject().put("task",task.getString("id")).put("template",template.getString("id")).put("name",name.getText().toString().trim()).put("another",another), this::documentsList, editor.dialog, editor.dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)); }); }

    void stockList() {
        if (!start("物资仓库", "库存由真实登记单据汇总；参考表数量不自动计入库存")) return;
        // Mode "stock" lists material balances, and every other mode lists stock documents of that
        // kind.
        segments(new String[]{"stock","all","in","out","return","labor"}, new String[]{"当前库存","全部出入库","入库","出库","退料","劳保发放"}, stockMode, value -> { stockMode=value; stockList(); });
        button(activity.content,"筛选库房、物资／单号、日期及经办人", this::stockFilters,false);
        restricted(activity.content,"新增登记", writable()&&role("warehouse"), this::chooseRegistration);
        restricted(activity.content,"库房设置", writable()&&role("warehouse","manager"), this::warehouseSettings);
        restricted(activity.content,"建立物资档案", writable()&&role("warehouse"), this::materialEditor);
        // The rows come from the current project using the mode, warehouse, query and date
        // filters, so the same loop renders either materials or documents depending on the mode.
        List<JSONObject> rows = ThreeModuleData.stock(activity.project,stockMode,stockWarehouse,stockQuery,stockFrom,stockTo);
        if (rows.isEmpty()) notice("stock".equals(stockMode) ? (rows("materials").length()==0 ? "当前无物资档案。参考表中的示例数量不会成为期初库存。" : "当前筛选没有库存物资；库存为零仍按真实档案显示。") : "当前筛选没有单据，请调整日期、类型或库房。", "blue_soft");
        for (JSONObject row : rows) {
            if ("stock".equals(stockMode)) {
                LinearLayout box = card(row.optString("name"), row.optString("spec")+" · "+row.optString("unit")+" · "+ThreeModuleData.warehouseName(activity.project,row.optString("warehouse")));
                badge(box, "当前库存 "+ThreeModuleData.quantity(row.optLong("balance")), "posted");
                button(box,"物资详情与流水", () -> materialDetail(row), false); RecordDeletion.add(activity, box, "material", row);
            } else {
                LinearLayout box = card(row.optString("number"), row.optString("date")+" · "+ThreeModuleData.stockType(row.optString("type"))+" · "+row.optString("warehouseName"));
                // A document carrying `reversalOf` is itself a reversal; one carrying `reversedBy`
                // has been reversed and gets the danger tone. Any other document is shown as
                // registered.
                badge(box, row.has("reversalOf")?"冲销单":(row.has("reversedBy")?"已冲销":"已登记"), row.has("reversedBy")?"returned":"posted");
                pair(box,"台账经办人", row.optString("handler")); button(box,"查看单据", () -> stockDetail(row), false);
            }
        }
        // The CSV export follows this page's filters, while the ZIP export covers every authorized
        // document regardless of filters.
        restricted(activity.content, "stock".equals(stockMode)?"导出当前筛选库存 CSV":"导出当前筛选单据明细 CSV", internal(), this::exportStockCsv);
        restricted(activity.content, "导出当前授权全部单据及原件 ZIP", internal(), () -> export("stock","", "zip", null));
        notice("CSV 按本页条件筛选。ZIP 按主机授权单据范围导出，不承诺筛选 ZIP。姓名是台账登记信息，不代表电子签章。", "blue_soft");
        button(activity.content,"刷新仓库", () -> refresh(this::stockList), false); back(() -> MobileFullBusiness.showProjectBoard(activity));
    }
    void stockFilters() {
        Ui.Dlg editor=new Ui.Dlg(activity,"查询库存和单据"); List<String> warehouseValues=new ArrayList<>(), warehouseKeys=new ArrayList<>(); warehouseValues.add("全部库房"); warehouseKeys.add("all");
        // Warehouse keys and labels are parallel, with "all" first. Inactive warehouses stay
        // selectable for querying and are marked as disabled.
        JSONArray wh=ThreeModuleData.array(activity.project.optJSONObject("catalogs"),"warehouseRecords"); for(int i=0;i<wh.length();i++){JSONObject w=wh.optJSONObject(i); if(w!=null){warehouseKeys.add(w.optString("id"));warehouseValues.add(w.optString("name")+(w.optBoolean("active")?"":"（停用）"));}}
        Spinner warehouse=select(editor,"库房",warehouseValues,warehouseKeys.indexOf(stockWarehouse)); EditText query=Ui.input(activity,"物资／规格／单号／经办人",false); query.setText(stockQuery); editor.add(query); EditText from=Ui.input(activity,"开始日期 yyyy-MM-dd（可空）",false), to=Ui.input(activity,"结束日期 yyyy-MM-dd（可空）",false); from.setText(stockFrom); to.setText(stockTo); editor.add(from).add(to).muted("日期筛选适用于出入库单据；当前库存不按日期重算。");
        // Both dates must pass `validDay`. When both are set, the start must not sort after the
        // end; plain string comparison works because the yyyy-MM-dd form is zero-padded. Only
        // valid input is stored, after which the dialog closes and the list re-renders.
        editor.cancel("取消").confirm("查询", () -> { String a=from.getText().toString().trim(), b=to.getText().toString().trim(); if(!validDay(a)||!validDay(b)||!a.isEmpty()&&!b.isEmpty()&&a.compareTo(b)>0){editor.error("请使用有效日期，结束日期不早于开始日期。");return;} stockWarehouse=warehouseKeys.get(warehouse.getSelectedItemPosition()); stockQuery=query.getText().toString(); stockFrom=a; stockTo=b; editor.dismiss(); stockList(); }); editor.show();
    }
    void materialDetail(JSONObject material){
        if(!start(material.optString("name"), material.optString("spec")+" · "+material.optString("unit")+" · "+ThreeModuleData.warehouseName(activity.project,material.optString("warehouse")))) return;
        RecordDeletion.add(activity, activity.content, "material", material);
        badge(card("当前库存","同名称不同规格、单位、库房分别建档"), ThreeModuleData.quantity(material.optLong("balance"))+" "+material.optString("unit"), "posted"); notice("参考表数量不会自动入库；只有真实登记及冲销影响库存。","blue_soft");
        // Scans every stock document from last to first and adds a card for each line that
        // references this material. One document can therefore yield several cards, and `count`
        // counts lines, not documents. The link shown is `reversedBy`, else `reversalOf`, else
        // "none".
        JSONArray docs=rows("stockDocuments"); int count=0; for(int i=docs.length()-1;i>=0;i--){JSONObject d=docs.optJSONObject(i); JSONArray items=ThreeModuleData.array(d,"items"); for(int j=0;j<items.length();j++){JSONObject it=items.optJSONObject(j); if(it!=null&&material.optString("id").equals(it.optString("material"))){count++;LinearLayout box=card(ThreeModuleData.stockType(d.optString("type"))+" · "+d.optString("number"), d.optString("date")); pair(box,"单据数量",ThreeModuleData.quantity(it.optLong("quantity"))+" "+it.optString("unit")); pair(box,"冲销关系",d.optString("reversedBy",d.optString("reversalOf","无"))); button(box,"打开关联单据", () -> stockDetail(d), false);} }}
        // Registering receipt or issue from here passes the material as fixed, so `stockEditor`
        // preselects its warehouse and `addStockLine` preselects it in the first line.
        if(count==0) notice("此物资尚无可见出入库单据。","blue_soft"); history(material); restricted(activity.content,"登记入库",writable()&&role("warehouse"), () -> stockEditor("in",null,material)); restricted(activity.content,"登记出库",writable()&&role("warehouse"), () -> stockEditor("out",null,material)); back(this::stockList);
    }
    void stockDetail(JSONObject summary){
        // The document is looked up again by id. If it is missing, the stock list is rendered
        // instead.
        JSONObject doc=find("stockDocuments",summary.optString("id")); if(doc==null){stockList();return;}
        if(!start(ThreeModuleData.stockType(doc.optString("type"))+"单 · "+doc.optString("number"), "原单、冲销、重新登记保持可追溯关系")) return;
        LinearLayout base=card("单据信息", doc.optString("warehouseName")+" · "+doc.optString("date")); badge(base, doc.has("reversalOf")?"冲销单":(doc.has("reversedBy")?"已冲销":"已登记"), doc.has("reversedBy")?"returned":"posted");
        pair(base,"台账经办人 · 确认人", doc.optString("handler")+" · "+doc.optString("confirmer")); pair(base,"实际操作账号", doc.optString("creatorName")+" · "+doc.optString("created")); pair(base,"备注或用途", doc.optString("note"));
        LinearLayout lines=card("物资明细",null); JSONArray items=ThreeModuleData.array(doc,"items"); for(int i=0;i<items.length();i++){JSONObject it=items.optJSONObject(i); if(it!=null)pair(lines,it.optString("name")+" · "+it.optString("spec"), ThreeModuleData.quantity(it.optLong("quantity"))+" "+it.optString("unit"));}
        // Each of the three link keys that is set gets its own card. A linked document outside the
        // viewer's scope shows its raw id and a note instead of a button.
        files(doc,"签字单与影像原件"); String[] keys={"returnOf","reversalOf","reversedBy"}; for(int i=0;i<keys.length;i++){String key=keys[i], id=doc.optString(key); if(id.isEmpty())continue; JSONObject linked=find("stockDocuments",id); String label=key.equals("returnOf")?"退料关联原单":(key.equals("reversalOf")?"冲销原单":"已生成冲销单"); LinearLayout link=card(label,linked==null?id:linked.optString("number")); if(linked!=null)button(link,"查看关联单据",() -> stockDetail(linked),false); else add(link,Ui.muted(activity,"关联单据不在当前可见范围，请核对授权。"));}
        history(doc); financeReceipt(doc);
        restricted(activity.content,"追加签字单／影像", writable()&&role("warehouse"), () -> activity.pickAttachment("stock",doc.optString("id")));
        restricted(activity.content,"登记退料", writable()&&role("warehouse")&&ThreeModuleData.validSource(doc), () -> stockEditor("return",doc,null));
        // Whole-document reversal is offered only for a document that is neither a reversal nor
        // already reversed, and it requires a note.
        restricted(activity.content,"整单冲销后另行登记更正", writable()&&role("warehouse")&&!doc.has("reversalOf")&&!doc.has("reversedBy"), () -> noteCommand("整单冲销 · 保留原单","stock.reverse",doc,new JSONObject(),this::stockList));
        restricted(activity.content,"导出本单与原件 ZIP", internal(), () -> export("stock",doc.optString("id"),"zip",null));
        notice("更正不是编辑原单：先生成冲销记录，再重新登记正确单据。退料不得超过原领用剩余可退数量。",  "blue_soft");
        back(this::stockList);
    }
    /**
     * The last receipt row whose source is this document wins, because the loop keeps overwriting
     * `current`. Without one, submission is offered unless this document is itself a reversal. A
     * submitted receipt can be received by finance roles. A received one can be checked by a
     * finance reviewer other than the account recorded as receiver.
     */
    void financeReceipt(JSONObject doc){
        JSONArray rows=rows("financeReceipts"); JSONObject current=null; for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i); if(row!=null&&doc.optString("id").equals(row.optString("source")))current=row;}
        LinearLayout box=card("财务接收协同","接收与核对不等于记账、财务审核或付款");
        if(current==null){ add(box,Ui.body(activity,"暂无财务接收记录。")); if(!doc.has("reversalOf")) restricted(box,"提交财务接收",writable()&&role("warehouse","manager"), () -> submitFinanceReceipt(doc)); return; }
        JSONObject receipt=current;
        badge(box,ThreeModuleData.state(receipt.optString("status")),receipt.optString("status")); history(receipt);
        if("submitted".equals(receipt.optString("status"))) restricted(box,"接收来源单据", writable()&&role("finance_entry","finance","budgeter","cashier"), () -> confirm("财务接收","只确认来源单据接收，不产生记账或付款。","receipt.receive",()->new JSONObject().put("id",receipt.getString("id")),()->stockDetail(doc)));
        if("received".equals(receipt.optString("status"))) {JSONObject received=receipt.optJSONObject("received"); String by=received==null?"":received.optString("by"); restricted(box,"核对通过", writable()&&role("finance_review")&&!uid().equals(by), () -> {try{noteCommand("核对来源单据","receipt.check",receipt,new JSONObject().put("pass",true),()->stockDetail(doc));}catch(Exception e){activity.message(e.getMessage());}});}
    }
    /**
     * The payload's "source" key makes this document's id the target in the logical key, so a
     * second submission for the same document meets the same mutation.
     */
    void submitFinanceReceipt(JSONObject doc){ FieldEditor editor=new FieldEditor("提交财务接收"); EditText note=editor.field("提交说明",""); editor.dialog.muted("只提交来源单据供接收和核对，不生成记账或付款。"); editor.show(()->{ if(note.getText().toString().trim().isEmpty()){editor.dialog.error("请填写提交说明。");return;} execute("receipt.submit",()->new JSONObject().put("source",doc.getString("id")).put("note",note.getText().toString().trim()),()->stockDetail(doc),editor.dialog,editor.dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)); });}

    /**
     * The tapped index selects the type from the parallel array. A return first needs a source
     * document that passes `validSource`; the other types open the editor directly.
     */
    void chooseRegistration(){ new AlertDialog.Builder(activity).setTitle("选择登记类型").setItems(new String[]{"入库","出库","退料","劳保发放"}, (d,w)->{ String type=new String[]{"in","out","return","labor"}[w]; if("return".equals(type)){ List<JSONObject> sources=new ArrayList<>(); JSONArray docs=rows("stockDocuments"); for(int i=0;i<docs.length();i++){JSONObject doc=docs.optJSONObject(i); if(ThreeModuleData.validSource(doc))sources.add(doc);} choose("选择未冲销原出库／劳保发放单",sources,"number",s->stockEditor("return",s,null)); } else stockEditor(type,null,null); }).setNegativeButton("取消",null).show(); }
    void stockEditor(String type,JSONObject source,JSONObject fixedMaterial){
        // Only active warehouses are offered, and for a return only the source document's
        // warehouse. With no match, the editor does not open.
        Ui.Dlg editor=new Ui.Dlg(activity,"登记"+ThreeModuleData.stockType(type)); JSONArray warehouses=ThreeModuleData.array(activity.project.optJSONObject("catalogs"),"warehouseRecords"); List<String> warehouseKeys=new ArrayList<>(), warehouseValues=new ArrayList<>(); for(int i=0;i<warehouses.length();i++){JSONObject w=warehouses.optJSONObject(i); if(w==null||!w.optBoolean("active")||source!=null&&!source.optString("warehouse").equals(w.optString("id")))continue; warehouseKeys.add(w.optString("id"));warehouseValues.add(w.optString("name"));} if(warehouseKeys.isEmpty()){activity.message("所需库房未启用，请先核对库房状态。");return;}
        // A fixed material preselects its own warehouse, and `select` clamps -1 to 0. For a
        // return, the warehouse spinner is locked to the source's warehouse.
        Spinner warehouse=select(editor,source==null?"库房":"退料库房（关联原单）",warehouseValues, fixedMaterial==null?0:warehouseKeys.indexOf(fixedMaterial.optString("warehouse"))); if(source!=null){warehouse.setEnabled(false); editor.text("原单：" + source.optString("number") + "；不得超过原领用数量扣除已退料。");}
        EditText date=Ui.input(activity,"登记日期 yyyy-MM-dd",false), handler=Ui.input(activity,"台账经办人姓名（必填）",false), confirmer=Ui.input(activity,"台账确认人姓名（必填）",false), note=Ui.input(activity,"备注／领用用途／退料原因",false); date.setText(date()); editor.add(date).add(handler).add(confirmer).add(note);
        // Line rows live in a list shared with the add, review and close logic. The adder is held
        // in a one-element array so that the warehouse listener can call it before the listener
        // itself is fully built.
        ArrayList<StockLine> lines=new ArrayList<>(); boolean[] submitted={false}; Runnable[] add=new Runnable[1]; add[0]=new StockLineAddition(this, lines, editor, warehouseKeys, warehouse, source, fixedMaterial);
        // The spinner's first automatic selection adds the initial line. A later change to another
        // warehouse asks first, because line materials belong to the old warehouse. Confirming
        // clears all lines and adds a fresh one. Cancelling restores the old position, and the
        // listener ignores the resulting callback because the position then equals the old value.
        Button addLine=Ui.secondary(activity,"增加一行物资"); editor.add(addLine); addLine.setOnClickListener(v->{if(!activity.busy)add[0].run();}); final int[] oldWarehouse={warehouse.getSelectedItemPosition()}; warehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){boolean first=true; public void onItemSelected(AdapterView<?>p,View v,int selected,long id){ if(first){first=false;add[0].run();return;} if(selected==oldWarehouse[0])return; new AlertDialog.Builder(activity).setTitle("切换库房").setMessage("切换将清空本表物资行，是否继续？").setPositiveButton("切换",(d,w)->{for(StockLine line:lines)editor.body.removeView(line.view); lines.clear(); oldWarehouse[0]=selected; add[0].run();}).setNegativeButton("取消",(d,w)->warehouse.setSelection(oldWarehouse[0])).show();} public void onNothingSelected(AdapterView<?>p){}});
        editor.muted("名称、规格、单位、库房分别建档。库存不足不能出库；劳保发放只扣减一次。姓名不是电子签章，保存后可上传纸质签字单。").cancel("关闭").confirm("提交前核对", new StockEntryReview(this, date, handler, confirmer, note, lines, type, source, warehouseKeys, warehouse, warehouseValues, submitted, editor));
        // The form counts as changed when any name or note field has text, when the date differs
        // from today, when there is more than one line, or when any line has a quantity or a
        // material other than the first. The close order otherwise matches `protectClose`.
        editor.show(); editor.dialog.setCanceledOnTouchOutside(false); editor.dialog.setCancelable(false); Runnable close=() -> { if(activity.busy){editor.error("正在核对结果，请稍后关闭。");return;} if(closeForExpired(editor))return; ThreeModuleMutation result=mutations.get(editor); if(result!=null&&result.mustCheck()){new AlertDialog.Builder(activity).setTitle("先核对登记结果").setMessage("请关闭后刷新核对主机记录，不要重复登记。").setPositiveButton("关闭并核对",(d,w)->editor.dismiss()).setNegativeButton("取消",null).show();return;} boolean dirty=!handler.getText().toString().isEmpty()||!confirmer.getText().toString().isEmpty()||!note.getText().toString().isEmpty()||!date.getText().toString().equals(date())||lines.size()>1; for(StockLine line:lines)dirty|=!line.quantity.getText().toString().isEmpty()||line.material.getSelectedItemPosition()>0; if(!dirty)editor.dismiss(); else new AlertDialog.Builder(activity).setTitle("未提交内容").setMessage("登记内容尚未确认提交。保存须先核对，不会自动登记。").setPositiveButton("核对并保存",(d,w)->editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()).setNegativeButton("放弃",(d,w)->editor.dismiss()).setNeutralButton("取消",null).show(); }; editor.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v->close.run()); editor.dialog.setOnKeyListener((d,code,event)->{if(code!=KeyEvent.KEYCODE_BACK)return false; if(event.getAction()==KeyEvent.ACTION_UP)close.run(); return true;});
    }
    /**
     * Caps a document at 50 lines. Offered materials must belong to the selected warehouse and,
     * for a return, still have a returnable remainder above zero. When nothing qualifies, no line
     * is added.
     */
    void addStockLine(ArrayList<StockLine> lines, Ui.Dlg editor, List<String> warehouseKeys, Spinner warehouse, JSONObject source, JSONObject fixedMaterial) {
        if(lines.size()>=50){editor.error("一张单据最多50行。");return;} String chosenWarehouse = warehouseKeys.get(warehouse.getSelectedItemPosition()); List<JSONObject> choices=new ArrayList<>(); JSONArray materials=rows("materials"); for(int i=0;i<materials.length();i++){JSONObject m=materials.optJSONObject(i); if(m!=null&&chosenWarehouse.equals(m.optString("warehouse"))&&(source==null||ThreeModuleData.returnRemaining(activity.project,source,m.optString("id"))>0))choices.add(m);} if(choices.isEmpty()){editor.error("此库房没有可登记物资，或原单没有剩余可退数量。");return;} StockLine line=new StockLine(editor,choices); if(fixedMaterial!=null)for(int j=0;j<choices.size();j++)if(fixedMaterial.optString("id").equals(choices.get(j).optString("id")))line.material.setSelection(j); lines.add(line); Button remove=Ui.secondary(activity,"移除此行"); add(line.view,remove); remove.setOnClickListener(v->{if(!activity.busy){editor.body.removeView(line.view);lines.remove(line);}});
    }
    void reviewStockEntry(EditText date, EditText handler, EditText confirmer, EditText note, ArrayList<StockLine> lines, String type, JSONObject source, List<String> warehouseKeys, Spinner warehouse, List<String> warehouseValues, boolean[] submitted, Ui.Dlg editor) {
            // The date must be valid, non-empty and not later than today; the string comparison
            // works for zero-padded yyyy-MM-dd. Handler and confirmer are required, and the note
            // is limited to 2000 characters.
            try{String day=date.getText().toString().trim(); if(!validDay(day)||day.isEmpty()||day.compareTo(date())>0)throw new Exception("登记日期无效或晚于今天。");if(handler.getText().toString().trim().isEmpty()||confirmer.getText().toString().trim().isEmpty())throw new Exception("经办人和确认人必填。");if(note.getText().length()>2000)throw new Exception("备注最多2000字。");
            // Each material may appear only once per document, so duplicates must be merged into
            // one quantity. The quantity text is parsed by `parseQuantity`, and a parse failure
            // ends the review with its message.
            if(lines.isEmpty())throw new Exception("至少选择一行物资。"); JSONArray itemArray=new JSONArray(); Set<String> chosen=new HashSet<>(); StringBuilder preview=new StringBuilder(); for(StockLine line:lines){JSONObject item=line.selected(); if(item==null)throw new Exception("请选择物资。"); if(!chosen.add(item.optString("id")))throw new Exception("同张单据同一物资请合并数量。"); String raw=line.quantity.getText().toString().trim(); long qty=ThreeModuleData.parseQuantity(raw);
            // Issue and labour-protection lines are checked against the material's balance as
            // loaded in the current project, so a change on the server after loading is not seen
            // here.
            if(("out".equals(type)||"labor".equals(type))&&item.optLong("balance")<qty)throw new Exception("库存不足："+item.optString("name")+"；最大可出 "+ThreeModuleData.quantity(item.optLong("balance")));
            if(source!=null&&qty>ThreeModuleData.returnRemaining(activity.project,source,item.optString("id")))throw new Exception("超过剩余可退："+item.optString("name")+"；最大可退 "+ThreeModuleData.quantity(ThreeModuleData.returnRemaining(activity.project,source,item.optString("id"))));
            // The trimmed text the user typed is sent as the quantity; the parsed number is used
            // only for the checks above.
            itemArray.put(new JSONObject().put("material",item.getString("id")).put("quantity",raw)); preview.append(item.optString("name")).append(" · ").append(item.optString("spec")).append(" · ").append(raw).append(" ").append(item.optString("unit")).append("\n"); }
            // The whole document, with all its lines, goes out as one command. A return also
            // records the source document's id as `returnOf`. The preview lists every line before
            // the user confirms.
            JSONObject doc=new JSONObject().put("type",type).put("warehouse",warehouseKeys.get(warehouse.getSelectedItemPosition())).put("date",day).put("handler",handler.getText().toString().trim()).put("confirmer",confirmer.getText().toString().trim()).put("note",note.getText().toString()).put("items",itemArray); if(source!=null)doc.put("returnOf",source.getString("id")); AlertDialog.Builder confirm=new AlertDialog.Builder(activity).setTitle("核对后登记 · "+lines.size()+" 行").setMessage(ThreeModuleData.stockType(type)+" · "+warehouseValues.get(warehouse.getSelectedItemPosition())+"\n"+preview+"确认后整张单据一次登记；库存会同步变化。");
            confirm.setPositiveButton("确认登记",(d,w)->{submitted[0]=true; execute("stock.create",()->doc,this::stockList,editor,editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE));}).setNegativeButton("返回修改",null).show(); }catch(Exception e){editor.error(e.getMessage());}
    }
    /**
     * Each line row offers the materials picked for it, labelled with their current balance, plus
     * a decimal quantity input. `selected()` returns null only when the choice list is empty.
     */
    final class StockLine { final List<JSONObject> choices; final LinearLayout view; final Spinner material; final EditText quantity; StockLine(Ui.Dlg editor,List<JSONObject> choices){this.choices=choices; view=Ui.card(activity); ArrayList<String> labels=new ArrayList<>(); for(JSONObject m:choices)labels.add(m.optString("name")+" · "+m.optString("spec")+" · "+m.optString("unit")+" · 库存 "+ThreeModuleData.quantity(m.optLong("balance"))); material=new Spinner(activity); material.setMinimumHeight(Ui.dim(activity,"touch")); material.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,labels)); quantity=Ui.input(activity,"数量（最多3位小数）",false); quantity.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); view.addView(material); add(view,quantity); editor.add(view);} JSONObject selected(){return choices.isEmpty()?null:choices.get(material.getSelectedItemPosition());} }
    void warehouseSettings() {
        if (!start("库房设置", "停用保留历史；有库存库房不能停用")) return;
        restricted(activity.content, "新增库房", writable() && role("warehouse", "manager"), () -> { Ui.Dlg editor = new Ui.Dlg(activity, "新增库房"); EditText name = Ui.input(activity, "库房名称", false); editor.add(name).cancel("取消").confirm("保存", () -> { if (name.getText().toString().trim().isEmpty()) { editor.error("请输入库房名称。"); return; } execute("stock.warehouse.create", () -> new JSONObject().put("name", name.getText().toString().trim()), this::warehouseSettings, editor, editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE)); }); editor.show(); protectClose(editor, () -> !name.getText().toString().isEmpty()); });
        JSONArray warehouses = ThreeModuleData.array(activity.project.optJSONObject("catalogs"), "warehouseRecords"); if (warehouses.length() == 0) notice("暂无库房。", "blue_soft");
        for (int i = 0; i < warehouses.length(); i++) { JSONObject warehouse = warehouses.optJSONObject(i); if (warehouse == null) continue;
            // Counts this warehouse's material records and notes whether any has a non-zero
            // balance. Deactivation is allowed only with no balance; reactivating an inactive
            // warehouse is always allowed with edit rights.
            LinearLayout box = card(warehouse.optString("name"), warehouse.optBoolean("active") ? "启用" : "停用（历史保留）"); JSONArray materials = rows("materials"); int count = 0, nonzero = 0; for (int j = 0; j < materials.length(); j++) { JSONObject m = materials.optJSONObject(j); if (m == null || !warehouse.optString("id").equals(m.optString("warehouse"))) continue; count++; nonzero |= m.optLong("balance") != 0 ? 1 : 0; } pair(box, "物资档案", count + " 项"); boolean editable = writable() && role("warehouse", "manager"); restricted(box, "改名", editable, () -> warehouseRename(warehouse)); if (nonzero != 0 && warehouse.optBoolean("active")) add(box, Ui.label(activity, "此库房仍有库存，不能停用；请核对并办理真实出入库。", "warn", "text_small", false));
            restricted(box, warehouse.optBoolean("active") ? "停用库房" : "重新启用", editable && (!warehouse.optBoolean("active") || nonzero == 0), () -> { try { noteCommand(warehouse.optBoolean("active") ? "停用库房" : "重新启用库房", "stock.warehouse.active", warehouse, new JSONObject().put("active", !warehouse.optBoolean("active")), this::warehouseSettings); } catch (Exception e) { activity.message(e.getMessage()); } }); history(warehouse); }
        back(this::stockList);
    }
    void warehouseRename(JSONObject warehouse) {
        // The new name and a reason are both required. The dialog counts as changed when the name
        // differs from the stored name or a reason has been typed.
        Ui.Dlg editor = new Ui.Dlg(activity, "调整库房名称"); EditText name = Ui.input(activity, "新名称", false), reason = Ui.input(activity, "调整原因", false); name.setText(warehouse.optString("name")); editor.add(name).add(reason).muted("历史单据保留登记时名称；当前物资仍按固定库房编号关联。").cancel("取消").confirm("保存", () -> { if (name.getText().toString().trim().isEmpty() || reason.getText().toString().trim().isEmpty()) { editor.error("名称与调整原因必填。"); return; } execute("stock.warehouse.rename", () -> new JSONObject().put("id", warehouse.getString("id")).put("name", name.getText().toString().trim()).put("note", reason.getText().toString().trim()), this::warehouseSettings, editor, editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE)); });
        editor.show(); protectClose(editor, () -> !name.getText().toString().equals(warehouse.optString("name")) || !reason.getText().toString().isEmpty());
    }
    void materialEditor() {
        // Only active warehouses can receive a new material record. With none, a message appears
        // instead of the dialog.
        Ui.Dlg editor = new Ui.Dlg(activity, "建立物资档案"); List<String> warehouseKeys = new ArrayList<>(), warehouseValues = new ArrayList<>(); JSONArray warehouses = ThreeModuleData.array(activity.project.optJSONObject("catalogs"), "warehouseRecords"); for (int i = 0; i < warehouses.length(); i++) { JSONObject warehouse = warehouses.optJSONObject(i); if (warehouse != null && warehouse.optBoolean("active")) { warehouseKeys.add(warehouse.optString("id")); warehouseValues.add(warehouse.optString("name")); } } if (warehouseKeys.isEmpty()) { activity.message("请先建立或启用库房。"); return; }
        // Name and unit are required and the specification may be empty. The chosen warehouse's id
        // is sent with the trimmed values.
        Spinner warehouse = select(editor, "库房", warehouseValues, 0); EditText name = Ui.input(activity, "物资名称", false), spec = Ui.input(activity, "规格型号／尺码", false), unit = Ui.input(activity, "计量单位（件、台、顶等）", false); editor.add(name).add(spec).add(unit).muted("同名不同规格、单位和库房分别建档。新档案库存为零，不把参考数量导入库存。").cancel("取消").confirm("保存档案", () -> { if (name.getText().toString().trim().isEmpty() || unit.getText().toString().trim().isEmpty()) { editor.error("物资名称和单位必填。"); return; } execute("material.create", () -> new JSONObject().put("name", name.getText().toString().trim()).put("spec", spec.getText().toString().trim()).put("unit", unit.getText().toString().trim()).put("warehouse", warehouseKeys.get(warehouse.getSelectedItemPosition())), this::stockList, editor, editor.dialog.getButton(DialogInterface.BUTTON_POSITIVE)); });
        // Choosing any warehouse other than the first also counts as a change when closing.
        editor.show(); protectClose(editor, () -> !name.getText().toString().isEmpty() || !spec.getText().toString().isEmpty() || !unit.getText().toString().isEmpty() || warehouse.getSelectedItemPosition() > 0);
    }
    /**
     * Builds the CSV path from the current stock filters, downloads the bytes in the background,
     * and opens the same save picker as `export`. The file name depends on whether the stock or
     * the document view is active.
     */
    void exportStockCsv() { activity.run(() -> { String path = ThreeModuleData.stockCsvPath(activity.project.getString("id"), stockMode, stockWarehouse, stockQuery, stockFrom, stockTo); byte[] data = activity.api.bytes(path, "GET", null); activity.pendingDownload = data; activity.downloadName = ("stock".equals(stockMode) ? "当前库存" : "物资单据") + "-筛选明细-" + date() + ".csv"; activity.runOnUiThread(() -> { Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT); save.setType("text/csv"); save.addCategory(Intent.CATEGORY_OPENABLE); save.putExtra(Intent.EXTRA_TITLE, activity.downloadName); activity.startActivityForResult(save, MainActivity.SAVE); }); activity.message("筛选单据 CSV 已生成，请选择设备保存位置。"); }); }
}
