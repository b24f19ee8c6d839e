/*
 * Builds a single window with a header (brand, system switch, project selector), a progress bar, a
 * status line, a scrolling content column and a bottom tab bar, and every screen renders by
 * clearing content and adding views to it. Host work goes through run(). It counts tasks on a
 * three-thread pool, keeps busy true while any task is pending, shows failures in the status line
 * and turns a 401 into sessionExpired. Sign-in, password change and sign-out call /api endpoints
 * through api, then reset signedInUser, project, hierarchyIndex, projects and activeSystem on the
 * UI thread. File pickers, the camera and saving hand state to onActivityResult through upload,
 * photo, pendingDownload and downloadName, and each result consumes and nulls that state.
 */
package com.pritavo.employee.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: builds the shell (header, update banner, status line, scrolling content, bottom
 * bar), wires the transport and signs the business account in and out. Screens render into content.
 */
public class MainActivity extends Activity {
    /**
     * Callback for one string. An exception it throws is reported by the caller: input keeps its
     * dialog open with the message, and pick shows it in the status line.
     */
    interface Value { void use(String value) throws Exception; }
    /**
     * Body given to run(). Any exception becomes a message, and a Transport.ApiFailure with status
     * 401 also ends the session.
     */
    interface Task { void run() throws Exception; }
    /**
     * Receives the ids chosen in chooseReleasedItems; the array may be empty, because choosing
     * nothing is allowed.
     */
    interface Released { void use(JSONArray selected); }

    // Request codes: 11 saves a document (shared with the export screens), 12 picks a file, 13 is
    // the camera.
    static final int SAVE = 11, PICK = 12, CAMERA = 13;
    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes. It is the cap passed to Transport.read when reading a
     * picked file for upload and when reading back a saved download.
     */
    static final int LIMIT = 32 * 1024 * 1024;
    /**
     * open() switches on these exact strings, so renaming a label here needs the same change
     * there. 更多 appears in both arrays, and selectBottom relies on that to keep the current
     * system.
     */
    static final String[] PROJECT_TABS = {"看板", "事项", "现场", "更多"}, FINANCE_TABS = {"待办", "单据", "核算", "发布", "更多"};

    Transport api;
    JSONObject signedInUser;
    /**
     * Volatile because loadProject writes it on a worker thread while the UI thread reads it.
     */
    volatile JSONObject project;
    /**
     * The /api/finance-hierarchy reply, or null when that read failed or no project is loaded.
     */
    JSONObject hierarchyIndex;
    /**
     * Either "project" or "finance"; refreshSystems forces it back to "project" whenever the
     * project has neither finance data nor a summary.
     */
    String activeSystem = "project";
    LinearLayout content;
    LinearLayout bottom;
    TextView brand;
    TextView projectSelector;
    /**
     * Read without a lock by every click listener on the UI thread; run() writes it together with
     * running under the activity's lock.
     */
    volatile boolean busy;
    // Tasks queued or running; busy while any is (guarded by this).
    int running;
    /**
     * Up to three tasks can run at once, which is why busy follows a count of tasks rather than a
     * single flag.
     */
    final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * The verified bytes held between download() and the SAVE result; onActivityResult takes them
     * and sets the field back to null.
     */
    volatile byte[] pendingDownload;
    volatile String downloadName;

    EmployeeUpdates updates;
    Button systemSwitch;
    ProgressBar progress;
    TextView status;
    /**
     * The text last shown by showBusy. hideBusy compares the status line against it, so a message
     * that replaced it stays visible.
     */
    String busyText = "";
    // The projects the signed-in account may open ({id, name}), from /api/login or /api/me.
    JSONArray projects;
    // The bottom-bar label on screen; a reload of the same project re-renders it.
    String tab;
    /**
     * Prefills the sign-in dialog ahead of the vault's last account; only signOut(true) clears it.
     */
    String lastUsername;
    // The account whose session expired: signing in again as it keeps the current screen.
    String expiredUser;
    // The screen the expired session left and its tab: signing in again as that account puts them back.
    View[] expiredScreen;
    /**
     * The bottom-bar label to highlight again when the expired screen is restored.
     */
    String expiredTab;
    /**
     * Kept so signIn can return early while its dialog is already showing, for example when
     * sessionExpired fires during another attempt.
     */
    Ui.Dlg signInDialog;
    // The pending upload {kind, record, mode} and the camera's photo file name.
    String[] upload;
    /**
     * Name of the file the camera writes; it is set only between camera() and its result.
     */
    String photo;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.col(this, "bg"));
        // pad and small are reused as the padding of the header, status line, content and bottom
        // bar.
        int pad = Ui.dim(this, "pad"), small = Ui.dim(this, "pad_sm");
        // brand.getParent().getParent() is the header, which the diary editor hides.
        LinearLayout header = Ui.column(this);
        header.setPadding(pad, small, pad, small);
        header.setBackgroundColor(Ui.col(this, "surface"));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        brand = Ui.h3(this, "");
        Drawable logo = getDrawable(R.drawable.app_icon);
        int logoSize = Ui.dim(this, "logo_h");
        // setCompoundDrawables draws the drawable at its bounds, so the size must be set first,
        // here a square of the logo_h dimension.
        logo.setBounds(0, 0, logoSize, logoSize);
        brand.setCompoundDrawables(logo, null, null, null);
        brand.setCompoundDrawablePadding(Ui.dim(this, "gap_sm"));
        // Zero width with weight 1 lets the brand take the remaining width and pushes the system
        // switch to the right edge.
        top.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        systemSwitch = Ui.secondary(this, "财务系统");
        // Each tap checks busy when it is made, so no screen change starts while a host task is
        // pending.
        systemSwitch.setOnClickListener(v -> { if (!busy) switchSystem(); });
        top.addView(systemSwitch);
        header.addView(top);
        projectSelector = Ui.label(this, "选择项目 ▾", "blue", "text_body", true);
        projectSelector.setPadding(0, small, 0, 0);
        projectSelector.setOnClickListener(v -> { if (!busy) chooseProject(); });
        header.addView(projectSelector);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progress = Ui.progress(this);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        status = Ui.label(this, "", "ink2", "text_small", false);
        status.setPadding(pad, small, pad, small);
        status.setBackgroundColor(Ui.col(this, "blue_soft"));
        // Hidden until message() or showBusy puts text in it.
        status.setVisibility(View.GONE);
        root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll view fill the space between the status line
        // and the bottom bar, which keeps the bar at the screen's foot.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        bottom = new LinearLayout(this);
        bottom.setPadding(small, small, small, small);
        bottom.setBackgroundColor(Ui.col(this, "surface"));
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // The banner goes in at index 1 of root, under the header.
        updates = new EmployeeUpdates(this, root, () -> busy);

        // A fresh Transport with no profile, csrf or journal; the next lines attach the journal
        // and the saved profile.
        api = new Transport();
        try {
            // getNoBackupFilesDir is excluded from automatic backup. If the constructor throws,
            // pendingJournal stays unset and the error goes to the status line.
            api.pendingJournal = new PendingWriteJournal(new File(getNoBackupFilesDir(), "pending-writes"));
        } catch (Exception e) {
            // Reads still work; Transport refuses journaled writes without it.
            message(e.getMessage());
        }
        // The invite accepted earlier is the service profile; it was checked when imported.
        String saved = getSharedPreferences("employee-access", MODE_PRIVATE).getString("profile", null);
        // A stored profile that fails to parse is ignored, leaving api.profile null, so menu asks
        // for an invite.
        if (saved != null) try { api.profile = new JSONObject(saved); } catch (JSONException ignored) { }
        // At start nobody is signed in: refreshSystems hides the selector and bar, and welcome
        // falls through to menu.
        refreshSystems();
        updateBrand();
        welcome();
    }

    @Override protected void onResume() { super.onResume(); updates.resume(); }
    @Override protected void onPause() { updates.pause(); super.onPause(); }
    /**
     * shutdown lets tasks already queued finish but accepts no new ones.
     */
    @Override protected void onDestroy() { updates.close(); worker.shutdown(); super.onDestroy(); }

    // ---- building blocks ----

    LinearLayout.LayoutParams below(String gap) {
        // Full width with a top margin taken from the named dimension; nearly every view added to
        // content uses it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dim(this, gap);
        return params;
    }

    /** Thread-safe: shows the text in the status line under the header and as a toast. */
    void message(String text) {
        // Null or empty text is replaced by a generic retry notice, so callers can pass
        // e.getMessage() directly.
        String shown = text == null || text.isEmpty() ? "操作未完成，请稍后重试。" : text;
        // Posted to the UI thread, which lets worker tasks call message() directly.
        runOnUiThread(() -> {
            status.setText(shown);
            status.setVisibility(View.VISIBLE);
            Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Appends to content, so it must run on the UI thread like the other builders here.
     */
    void text(String text) { content.addView(Ui.body(this, text), below("gap_sm")); }

    void heading(String title, String subtitle) {
        content.addView(Ui.h2(this, title), below("gap"));
        content.addView(Ui.muted(this, subtitle), below("gap_sm"));
    }

    void button(LinearLayout parent, String label, Runnable action) {
        Button button = Ui.secondary(this, label);
        // The busy check is repeated in each listener, because a screen can stay visible while a
        // task from another screen runs.
        button.setOnClickListener(v -> { if (!busy) action.run(); });
        parent.addView(button, below("gap_sm"));
    }

    LinearLayout card(String title, String description, Runnable action) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.h3(this, title));
        card.addView(Ui.muted(this, description), below("gap_sm"));
        // The whole card is the tap target and is ignored while busy.
        card.setOnClickListener(v -> { if (!busy) action.run(); });
        return card;
    }

    void cardButton(String title, String description, Runnable action) {
        content.addView(card(title, description, action), below("gap_sm"));
    }

    /** Two tiles a row. */
    void cardGrid(String[] titles, String[] descriptions, Runnable[] actions) {
        LinearLayout row = null;
        // A new row starts on each even index. For three titles, tiles 0 and 1 share a row, the
        // second with a left margin, and tile 2 starts a second row. The three arrays must have
        // the same length.
        for (int i = 0; i < titles.length; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                content.addView(row, below("gap_sm"));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            if (i % 2 == 1) params.leftMargin = Ui.dim(this, "gap_sm");
            row.addView(card(titles[i], descriptions[i], actions[i]), params);
        }
        // An odd last tile keeps half the width.
        if (titles.length % 2 == 1) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
    }

    Button smallButton(String label) { return Ui.secondary(this, label); }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes
     * 28.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

    /**
     * Runs the task on the worker. busy is set before queuing and cleared as the task ends, so
     * what the task posted for the UI runs with the run over; a failure's message is shown, and a
     * 401 ends the session.
     */
    void run(Task task) {
        // Taps are refused where they are made (if (!busy)); a task's follow-up, such as the reload its reply posts, queues.
        synchronized (this) { running++; busy = true; }
        // showBusy touches views, so run() is called from the UI thread; the task body itself runs
        // on the worker.
        showBusy("正在与主机通信…");
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // Every failure is shown, including one the task already reported in its own
                // dialog.
                message(e.getMessage());
                // Only an ApiFailure with status 401 ends the session; other failures leave the
                // screen and sign-in as they are.
                if (e instanceof Transport.ApiFailure && ((Transport.ApiFailure) e).status == 401) runOnUiThread(this::sessionExpired);
            } finally {
                // Decrements under the same lock as the increment. With two tasks pending, running
                // goes 2 → 1 and busy stays true until the second ends.
                synchronized (this) { if (--running == 0) busy = false; }
                // Posted after any runOnUiThread calls the task made, so those run first. busy is
                // checked again because another task may have started in between.
                runOnUiThread(() -> { if (!busy) hideBusy(); });
            }
        });
    }

    void showBusy(String text) {
        busyText = text;
        progress.setVisibility(View.VISIBLE);
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    void hideBusy() {
        progress.setVisibility(View.GONE);
        // A message shown meanwhile stays.
        if (status.getText().toString().equals(busyText)) status.setVisibility(View.GONE);
    }

    void showResult(String text, boolean problem) {
        message(text);
        // A problem also opens a dialog that has to be dismissed, on top of the status line and
        // toast.
        if (problem) new AlertDialog.Builder(this).setTitle("未完成或结果未确认").setMessage(text)
                .setPositiveButton("知道了", null).show();
    }

    /** A one-field dialog; the raw text goes to action, whose exception keeps it open with the message. */
    void input(String title, String hint, boolean password, Value action) {
        Ui.Dlg dialog = new Ui.Dlg(this, title);
        EditText field = Ui.input(this, hint, password);
        dialog.add(field).cancel("取消").confirm("确认", () -> {
            try {
                action.use(field.getText().toString());
                // Reached only if action did not throw.
                dialog.dismiss();
            } catch (Exception e) {
                dialog.error(e.getMessage() == null ? "输入无效。" : e.getMessage());
            }
        });
        dialog.show();
    }

    void inputCommand(String title, String hint, String action, String key, BusinessInputDialog.Payload payload) {
        // Delegates to BusinessInputDialog.open with the command name, record key and the payload
        // that builds the request body.
        BusinessInputDialog.open(this, title, hint, action, key, payload);
    }

    /** A list of {id, name[, unit]} rows; the chosen id goes to next. */
    void pick(String title, JSONArray rows, Value next) {
        // Each row is read as a JSONObject. A row {id:"p1", name:"A栋", unit:"m"} is labelled "A栋 ·
        // m", and a row without a name shows its id.
        String[] labels = new String[rows.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject row = rows.optJSONObject(i);
            String unit = row.optString("unit");
            labels[i] = row.optString("name", row.optString("id")) + (unit.isEmpty() ? "" : " · " + unit);
        }
        new AlertDialog.Builder(this).setTitle(title).setItems(labels, (d, i) -> {
            // setItems has already closed the list, so a failure from next can only go to the
            // status line.
            try { next.use(rows.optJSONObject(i).optString("id")); } catch (Exception e) { message(e.getMessage()); }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Delegates to MobileFullBusiness.role with this activity.
     */
    boolean hasRole(String... roles) { return MobileFullBusiness.role(this, roles); }

    // ---- access: invite, sign in, password, sign out ----

    /** "账号与接入". */
    void menu() {
        // Rebuilt on every call, so the buttons always match the current profile and sign-in
        // state.
        content.removeAllViews();
        heading("账号与接入", api.profile == null ? "尚未导入主机邀请：先导入邀请，再连接个人 VPN 后登录业务账号。"
                : "主机：" + api.profile.optString("origin"));
        if (signedInUser != null) text("当前账号：" + signedInUser.optString("name") + "（" + signedInUser.optString("username") + "）");
        else if (api.profile != null) text("尚未登录业务账号。");
        // Always offered, since a new invite replaces the saved profile.
        button(content, "导入邀请", this::importInvite);
        // Sign-in needs an imported profile and no current account.
        if (api.profile != null && signedInUser == null) button(content, "登录", this::signIn);
        if (signedInUser != null) {
            button(content, "修改密码", () -> changePassword(false));
            button(content, "退出登录", () -> signOut(false));
            button(content, "退出并忘记密码", () -> signOut(true));
            button(content, "接收账号移交", () -> BusinessAccountTransfer.inbox(this));
        }
        // updates.check(true) runs whether or not anyone is signed in.
        button(content, "检查更新", () -> updates.check(true));
        if (signedInUser != null) button(content, "返回工作台", this::welcome);
    }

    void importInvite() {
        input("导入邀请", "粘贴主机邀请（JSON）", false, value -> {
            JSONObject invite;
            // A parse failure from Transport.invite is replaced by a plain notice that the
            // action's caller shows in the dialog.
            try { invite = Transport.invite(value.trim()); } catch (JSONException e) { throw new Exception("邀请无效或过期，请重新领取。"); }
            // commit() writes synchronously and returns false on failure, so a failed save throws
            // before any field changes.
            if (!getSharedPreferences("employee-access", MODE_PRIVATE).edit().putString("profile", invite.toString()).commit()) {
                throw new Exception("邀请未能保存到本机，请重试。");
            }
            // A new service starts signed out.
            api.clear();
            api.profile = invite;
            signedInUser = null;
            project = null;
            hierarchyIndex = null;
            projects = null;
            // With project and the user cleared, this drops the finance switch, hides the selector
            // and hides the bottom bar.
            refreshSystems();
            menu();
            message("邀请已导入：" + invite.optString("origin") + "。请连接个人 VPN 后登录。");
        });
    }

    void signIn() {
        // Without a profile there is no origin to sign in to.
        if (api.profile == null) { message("请先导入主机邀请。"); return; }
        // Blocks a second dialog while the first is still showing.
        if (signInDialog != null && signInDialog.dialog.isShowing()) return;
        String origin = api.profile.optString("origin");
        Ui.Dlg dialog = new Ui.Dlg(this, "登录业务账号");
        signInDialog = dialog;
        EditText name = Ui.input(this, "业务账号", false), password = Ui.input(this, "密码", true);
        CheckBox remember = Ui.acknowledgement(this, "记住密码");
        String saved = null;
        try {
            // lastUsername is preferred over the vault's hint. The result must not be null,
            // because isEmpty is called on it.
            String account = lastUsername != null ? lastUsername : BusinessCredentialVault.lastAccount(this, origin);
            name.setText(account);
            // A saved password is looked up only when an account is known; a vault error goes to
            // the dialog, which still opens.
            if (!account.isEmpty()) saved = BusinessCredentialVault.read(this, origin, account);
        } catch (Exception e) {
            dialog.error(e.getMessage());
        }
        if (saved != null) { password.setText(saved); remember.setChecked(true); }
        // An effectively final copy for the lambda. It tells whether a refused password was the
        // one read from the vault.
        String remembered = saved;
        dialog.muted("连接个人 VPN 后登录。").add(name).add(password).add(remember);
        dialog.cancel("取消").confirm("登录", () -> {
            String account = name.getText().toString().trim(), secret = password.getText().toString();
            boolean keep = remember.isChecked();
            // Checked before any host call, and the dialog stays open.
            if (account.isEmpty() || secret.isEmpty()) { dialog.error("请填写业务账号和密码。"); return; }
            run(() -> {
                JSONObject reply;
                try {
                    // The reply must be a JSON object with csrf, user and projects.
                    reply = (JSONObject) api.call("/api/login", new JSONObject().put("username", account).put("password", secret));
                } catch (Exception e) {
                    // A remembered password the host refuses is forgotten.
                    if (secret.equals(remembered) && e instanceof Transport.ApiFailure && ((Transport.ApiFailure) e).status == 401) {
                        try { BusinessCredentialVault.clear(this, origin, account); } catch (Exception ignored) { }
                    }
                    // Returning here keeps the failure out of run()'s catch. A refused sign-in
                    // therefore neither shows a second message nor triggers sessionExpired.
                    runOnUiThread(() -> dialog.error(e.getMessage()));
                    return;
                }
                // Stored before the UI continues, so calls made from signedIn carry it.
                api.csrf = reply.optString("csrf");
                // Saved only after the host confirmed the sign-in.
                String failure = null;
                // A vault failure does not undo the sign-in; its message is shown afterwards.
                if (keep) try { BusinessCredentialVault.saveConfirmed(this, origin, account, secret); } catch (Exception e) { failure = e.getMessage(); }
                String saveFailure = failure;
                runOnUiThread(() -> {
                    // The dialog is dismissed only after a successful reply, and signedIn runs on
                    // the UI thread because it rebuilds views.
                    dialog.dismiss();
                    signedIn(reply);
                    if (saveFailure != null) message(saveFailure);
                });
            });
        });
        dialog.show();
    }

    void signedIn(JSONObject reply) {
        // The reply is expected to hold a user object; user.optString on a missing one would fail.
        JSONObject user = reply.optJSONObject("user");
        // After an expiry the same account comes back to the screen it left, drafts included.
        boolean resume = project != null && expiredScreen != null && user.optString("id").equals(expiredUser);
        View[] screen = expiredScreen;
        // Cleared in both branches, so a later sign-in never restores an old screen.
        expiredUser = null;
        expiredScreen = null;
        signedInUser = user;
        projects = reply.optJSONArray("projects");
        lastUsername = user.optString("username");
        projectSelector.setVisibility(View.VISIBLE);
        if (resume) {
            // Detaches the saved views first, since a View with a parent cannot be added again and
            // they may still be children of content.
            content.removeAllViews();
            for (View view : screen) content.addView(view);
            // Also switches the bar back to the saved tab's system when needed.
            selectBottom(expiredTab);
            message("已重新登录，原页面与填写保留。");
        } else {
            // A different account starts with no project and the project system.
            project = null;
            hierarchyIndex = null;
            activeSystem = "project";
            // The sign-in reply holds the host's current list.
            workbench();
            message("已登录：" + user.optString("name"));
        }
        // Runs after either branch, so the forced dialog opens over the restored or new screen.
        if (user.optBoolean("mustChangePassword")) changePassword(true);
    }

    void changePassword(boolean forced) {
        Ui.Dlg dialog = new Ui.Dlg(this, "修改密码");
        if (forced) dialog.muted("首次登录请先修改临时密码。");
        EditText current = Ui.input(this, "原密码", true), next = Ui.input(this, "新密码", true);
        // The dialog stays open until the host accepts the change.
        dialog.add(current).add(next).cancel("取消").confirm("确认修改", () -> {
            String old = current.getText().toString(), fresh = next.getText().toString();
            // Both fields are checked locally before any call.
            if (old.isEmpty() || fresh.isEmpty()) { dialog.error("请填写原密码和新密码。"); return; }
            run(() -> {
                try {
                    api.call("/api/password", new JSONObject().put("current", old).put("password", fresh));
                    // Read again after the change to refresh the account, its projects and
                    // possibly the csrf.
                    JSONObject me = (JSONObject) api.call("/api/me", null);
                    // The old csrf is kept when the reply carries none.
                    if (!me.optString("csrf").isEmpty()) api.csrf = me.optString("csrf");
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        signedInUser = me.optJSONObject("user");
                        projects = me.optJSONArray("projects");
                        message("业务密码已修改。");
                    });
                } catch (Exception e) {
                    // Shown in the dialog and then rethrown, so run() also reports it and a 401
                    // still ends the session.
                    runOnUiThread(() -> dialog.error(e.getMessage()));
                    throw e;
                }
            });
        });
        dialog.show();
    }

    /** forget: also clears the password remembered on this device and the last-account hint. */
    void signOut(boolean forget) {
        // Read on the UI thread before the task starts. Both profile and signedInUser must be set,
        // which menu's sign-out buttons satisfy.
        String origin = api.profile.optString("origin"), account = signedInUser.optString("username");
        run(() -> {
            // Signing out on this device goes ahead even if the host cannot be reached.
            try { api.call("/api/logout", new JSONObject()); } catch (Exception ignored) { }
            // finish receives forget, the vault clear and api::clear; its boolean picks which
            // final message is shown.
            boolean cleared = BusinessSessionLifecycle.finish(forget,
                    () -> BusinessCredentialVault.clear(this, origin, account), api::clear);
            runOnUiThread(() -> {
                // These resets run even if the logout call failed, so the device is always left
                // signed out.
                signedInUser = null;
                if (forget) lastUsername = null;
                project = null;
                hierarchyIndex = null;
                projects = null;
                activeSystem = "project";
                refreshSystems();
                updateBrand();
                menu();
                // The message shown depends on whether finish reported that all local state was
                // cleared.
                message(cleared ? "已退出登录。" : "本机保存的凭据或账号提示未能全部清除，请核对后正常登录。");
            });
        });
    }

    /** A 401: signed out, the screen and its drafts stay, and sign-in opens over them. */
    void sessionExpired() {
        // The id is stored so signedIn can tell whether the same account came back.
        if (signedInUser != null) expiredUser = signedInUser.optString("id");
        // Kept even if 账号与接入 replaces the screen before signing in again.
        if (expiredScreen == null) {
            // Holds references to the current child views, not copies; drafts typed into them
            // survive because the views themselves are kept.
            expiredScreen = new View[content.getChildCount()];
            expiredTab = tab;
            for (int i = 0; i < expiredScreen.length; i++) expiredScreen[i] = content.getChildAt(i);
        }
        // Only the user and api are cleared. project stays, which signedIn needs in order to
        // resume.
        signedInUser = null;
        api.clear();
        message("登录已失效，请重新登录；当前页面与填写保留。");
        // The sign-in dialog opens over the kept screen.
        signIn();
    }

    // ---- workbench, projects, systems ----

    /** The workbench with the host's current project list: projects made, renamed or deleted since sign-in show as they are. */
    void welcome() {
        // Nobody signed in: the access menu stands in for the workbench.
        if (signedInUser == null) { menu(); return; }
        // The workbench is built only after /api/me answers.
        withProjects(this::workbench);
    }

    /** Reads the account's current projects from the host (GET /api/me), then runs next on the UI thread. */
    void withProjects(Runnable next) {
        run(() -> {
            // The reply must be a JSON object; a missing projects array leaves fresh null, which
            // workbench treats as no projects.
            JSONArray fresh = ((JSONObject) api.call("/api/me", null)).optJSONArray("projects");
            runOnUiThread(() -> {
                projects = fresh;
                next.run();
            });
        });
    }

    /**
     * Requires signedInUser, whose name goes into the heading.
     */
    void workbench() {
        refreshSystems();
        // A null label is in neither tab list, so the current system is kept and no tab is
        // highlighted.
        selectBottom(null);
        content.removeAllViews();
        heading("工作台", signedInUser.optString("name") + "，你好。请选择要进入的项目。");
        for (int i = 0; projects != null && i < projects.length(); i++) {
            JSONObject row = projects.optJSONObject(i);
            String id = row.optString("id");
            // Each card captures its own id, and a tap loads that project on the worker.
            cardButton(row.optString("name"), "进入项目看板", () -> run(() -> loadProject(id)));
        }
        if (projects == null || projects.length() == 0) text("当前账号没有可进入的项目。");
        // Always present, so the access menu stays reachable even with no projects.
        cardButton("账号与接入", "个人 VPN、密码与登录", this::menu);
    }

    void chooseProject() {
        if (signedInUser == null) { message("请先登录业务账号。"); return; }
        // Refreshes the project list before showing the picker; a null list shows an empty picker.
        withProjects(() -> pick("选择项目", projects == null ? new JSONArray() : projects, id -> run(() -> loadProject(id))));
    }

    /**
     * Opens the current tab when reloading the same project, otherwise the board.
     */
    void loadProject(String projectId) throws Exception { loadProject(projectId, null); }

    /** On the worker: reads the project (and the finance hierarchy), then opens view, the current tab or the board. */
    void loadProject(String projectId, String view) throws Exception {
        // Both reads happen before any field changes, so a failed project read leaves the current
        // project untouched.
        JSONObject fresh = (JSONObject) api.call("/api/projects/" + projectId, null);
        JSONObject index = null;
        // The hierarchy is optional; any failure leaves index null instead of stopping the load.
        try { index = (JSONObject) api.call("/api/finance-hierarchy", null); } catch (Exception ignored) { }
        // Computed before project is overwritten, by comparing the requested id with the loaded
        // one.
        boolean same = project != null && projectId.equals(project.optString("id"));
        project = fresh;
        hierarchyIndex = index;
        runOnUiThread(() -> {
            // Opening a different project always starts in the project system.
            if (!same) activeSystem = "project";
            projectSelector.setText(fresh.optString("name") + " ▾");
            refreshSystems();
            updateBrand();
            // A given view wins. Otherwise a reload of the same project returns to its tab, for
            // example 事项, and a different project opens 看板.
            open(view != null ? view : same && tab != null ? tab : "看板");
        });
    }

    /** Opens the screen of a bottom-bar label. */
    void open(String label) {
        // Without a project, every tab falls back to the workbench.
        if (project == null) { welcome(); return; }
        switch (label) {
            case "事项": tasks(); break;
            case "现场": new DiaryScreen(this).list(); break;
            case "更多": MobileFullBusiness.showMore(this); break;
            case "待办": MobileFullBusiness.showFinanceTodo(this); break;
            case "单据": MobileFullBusiness.showFinanceEntries(this); break;
            case "核算": MobileFullBusiness.showAllocation(this); break;
            case "发布": MobileFullBusiness.showPublication(this); break;
            // Covers 看板 and any label not listed here.
            default: MobileFullBusiness.showProjectBoard(this);
        }
    }

    /**
     * Highlights the tab; a new screen also clears the last status line. A label of the other
     * system's bar brings that system's header, bar and switch with it.
     */
    void selectBottom(String label) {
        // Stored before any rebuild, because refreshSystems highlights by tab.
        tab = label;
        // 更多 stands in both bars and keeps the system.
        boolean finance = Arrays.asList(FINANCE_TABS).contains(label), projectTab = Arrays.asList(PROJECT_TABS).contains(label);
        // 单据 is only in the finance list, so it gives "finance". 更多 is in both lists and null is
        // in neither; in both cases the two flags are equal and activeSystem is kept.
        String system = finance == projectTab ? activeSystem : finance ? "finance" : "project";
        // Switching into finance happens only when finance data or a summary exists; otherwise
        // only the highlight changes.
        if (!system.equals(activeSystem) && ("project".equals(system) || hasFinanceData() || hasFinanceSummary())) {
            activeSystem = system;
            updateBrand();
            // Builds that system's bar with tab highlighted.
            refreshSystems();
        } else highlight();
    }

    void highlight() {
        // Hiding the status line here is what clears the last message whenever a tab is selected
        // or the bar is rebuilt.
        status.setVisibility(View.GONE);
        for (int i = 0; i < bottom.getChildCount(); i++) {
            // The cast holds because refreshSystems adds only buttons to the bottom bar.
            Button item = (Button) bottom.getChildAt(i);
            // Compared by label text, so tab must be one of the label strings or null.
            boolean on = item.getText().toString().equals(tab);
            item.setTextColor(Ui.col(this, on ? "blue" : "muted"));
            item.setBackground(Ui.softBg(this, on ? "blue_soft" : "surface", on ? "blue_line" : "line"));
        }
    }

    boolean hierarchyVisible() {
        JSONArray nodes = hierarchyIndex == null ? null : hierarchyIndex.optJSONArray("nodes");
        // False with no index or with an empty or missing nodes array.
        return nodes != null && nodes.length() > 0;
    }

    /**
     * Finance data lives under the project's data object.
     */
    boolean hasFinanceData() { return project != null && ThreeModuleData.data(project).optJSONObject("finance") != null; }

    boolean hasFinanceSummary() { return project != null && project.optJSONObject("summary") != null; }

    /** The finance system is offered when the project has finance data or a summary published to this account. */
    void refreshSystems() {
        // Either source is enough to offer the finance system.
        boolean finance = hasFinanceData() || hasFinanceSummary();
        if (!finance) activeSystem = "project";
        boolean inFinance = "finance".equals(activeSystem);
        systemSwitch.setVisibility(finance ? View.VISIBLE : View.GONE);
        systemSwitch.setText(inFinance ? "项目系统" : "财务系统");
        projectSelector.setVisibility(signedInUser == null ? View.GONE : View.VISIBLE);
        if (project == null) projectSelector.setText("选择项目 ▾");
        bottom.removeAllViews();
        // The bar is rebuilt on every call, and each listener captures its own label.
        for (String label : inFinance ? FINANCE_TABS : PROJECT_TABS) {
            Button item = smallButton(label);
            item.setOnClickListener(v -> { if (!busy) open(label); });
            bottom.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Tabs need a project, so the bar is hidden until one is loaded.
        bottom.setVisibility(project == null ? View.GONE : View.VISIBLE);
        highlight();
    }

    void updateBrand() { brand.setText("finance".equals(activeSystem) ? "工程员工端 · 财务" : "工程员工端 · 项目"); }

    void switchSystem() {
        // Toggles without checking finance availability, but the switch is only visible when
        // finance exists.
        activeSystem = "finance".equals(activeSystem) ? "project" : "finance";
        refreshSystems();
        updateBrand();
        // Leaving finance always opens the project board.
        if (!"finance".equals(activeSystem)) MobileFullBusiness.showProjectBoard(this);
        else if (hasFinanceData()) MobileFullBusiness.showFinance(this);
        else showPublishedSummary();
    }

    void showPublishedSummary() {
        // 单据 is a finance tab, so the bar and brand follow the finance system when a summary
        // exists.
        selectBottom("单据");
        content.removeAllViews();
        heading("财务摘要", "已发布给当前账号的只读核算摘要；完整账目和原件仍由财务权限控制。");
        JSONObject summary = project == null ? null : project.optJSONObject("summary");
        // A project without a published summary shows a notice instead of the totals.
        if (summary == null) { text("当前没有发布给你的财务摘要。"); return; }
        JSONObject totals = summary.optJSONObject("totals");
        // The version number and period come straight from the summary fields.
        text("第 " + summary.optString("n") + " 版核算 · " + summary.optString("start") + " 至 " + summary.optString("end"));
        text("预算 " + MobileFullBusiness.yuan(totals, "budget") + " 元 · 已确认支出 " + MobileFullBusiness.yuan(totals, "spending")
                + " 元\n登记收款 " + MobileFullBusiness.yuan(totals, "received") + " 元 · 登记付款 " + MobileFullBusiness.yuan(totals, "paid") + " 元");
        text("发布：" + summary.optString("publishedAt") + " · " + summary.optString("publishedBy") + "\n" + summary.optString("note"));
    }

    // ---- tasks ----

    String memberName(String id) {
        JSONObject member = ThreeModuleData.find(ThreeModuleData.array(project, "members"), id);
        // Falls back to the raw id when the member is missing or has no name.
        return member == null ? id : member.optString("name", id);
    }

    /** The 事项 list. */
    void tasks() {
        selectBottom("事项");
        content.removeAllViews();
        heading("事项办理", "当前项目的事项；点开查看详情、办理经过并填写处理记录。");
        // Tasks are read from the project's data object, not from the project's top level.
        JSONArray rows = ThreeModuleData.array(ThreeModuleData.data(project), "tasks");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject task = rows.optJSONObject(i);
            // Non-object entries are skipped, while the empty check below still counts them.
            if (task == null) continue;
            cardButton(task.optString("title"), ThreeModuleData.state(task.optString("status")) + " · 负责人 "
                    + memberName(task.optString("owner")) + " · 截止 " + task.optString("due"), () -> showTask(task));
        }
        if (rows.length() == 0) text("当前项目暂无事项。");
    }

    void showTask(JSONObject task) {
        // Looks the task up by id in the current project, so after a reload the latest version is
        // shown; the captured object is used if the task is gone.
        JSONObject current = ThreeModuleData.find(ThreeModuleData.array(ThreeModuleData.data(project), "tasks"), task.optString("id"));
        JSONObject shown = current == null ? task : current;
        content.removeAllViews();
        heading(shown.optString("title"), ThreeModuleData.state(shown.optString("status")) + " · 负责人："
                + memberName(shown.optString("owner")) + " · 截止：" + shown.optString("due"));
        if (!shown.optString("description").isEmpty()) text(shown.optString("description"));
        text("办理经过");
        JSONArray history = ThreeModuleData.array(shown, "history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.optJSONObject(i);
            if (row != null) text(row.optString("at") + " · " + row.optString("name") + " · " + row.optString("action")
                    + (row.optString("note").isEmpty() ? "" : "\n" + row.optString("note")));
        }
        if (history.length() == 0) text("暂无办理记录。");
        // Closed tasks offer no new comment.
        if (!"closed".equals(shown.optString("status"))) {
            String id = shown.optString("id");
            button(content, "处理记录", () -> inputCommand("处理记录", "处理记录（必填，最多20000字）", "task.comment", id, note -> {
                // The payload lambda validates the note; its exception keeps the input dialog
                // open.
                if (note.trim().isEmpty()) throw new Exception("请填写处理记录。");
                return new JSONObject().put("id", id).put("note", note.trim());
            }));
        }
        button(content, "返回事项", this::tasks);
    }

    // ---- client coordination ----

    JSONArray members(String... roles) {
        // Only object entries that pass ThreeModuleData.role with one of the given roles are kept,
        // in the order of the project's member list.
        JSONArray out = new JSONArray();
        JSONArray all = ThreeModuleData.array(project, "members");
        for (int i = 0; i < all.length(); i++) {
            JSONObject member = all.optJSONObject(i);
            if (member != null && ThreeModuleData.role(member, roles)) out.put(member);
        }
        return out;
    }

    void showClientInbox() {
        content.removeAllViews();
        heading("办理与反馈", "当前账号获授权查看或办理的固定提交；甲方确认、退回或转接由主机核验。");
        JSONArray rows = ThreeModuleData.array(ThreeModuleData.data(project), "submissions");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("type");
            // Known types get a readable name, and any other type shows its raw value.
            String title = ("diary".equals(type) ? "施工日志" : "acceptance".equals(type) ? "验收申请" : "task".equals(type) ? "事项复检" : type)
                    + " · " + SupplementaryRecordScreens.recordState(item.optString("status"));
            String description = item.optString("created") + " · " + item.optString("note");
            if ("diary".equals(type)) {
                // Diary submissions open the diary detail screen instead of the history dialog.
                cardButton(title, description, () -> new DiaryScreen(this).detail(item, "", item.optString("id")));
                continue;
            }
            // The history text is built when the list is drawn, from the item as it was then.
            StringBuilder history = new StringBuilder(description);
            JSONArray steps = ThreeModuleData.array(item, "history");
            for (int s = 0; s < steps.length(); s++) {
                JSONObject step = steps.optJSONObject(s);
                if (step != null) history.append("\n").append(step.optString("at")).append(" · ").append(step.optString("name"))
                        .append(" · ").append(step.optString("action")).append(" ").append(step.optString("note"));
            }
            cardButton(title, description, () -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(history.toString());
                // Decisions are offered on pending submissions, as on the diary snapshot.
                if ("pending".equals(item.optString("status"))) dialog.setPositiveButton("甲方确认", (d, w) -> clientDecision(item, true))
                        .setNegativeButton("甲方退回", (d, w) -> clientDecision(item, false))
                        .setNeutralButton("转接甲方办理人", (d, w) -> clientTransfer(item));
                else dialog.setPositiveButton("关闭", null);
                dialog.show();
            });
        }
        if (rows.length() == 0) text("当前账号没有获授权的甲方办理记录。");
        button(content, "返回项目", () -> MobileFullBusiness.showProjectBoard(this));
    }

    void clientDecision(JSONObject item, boolean accept) {
        String id = item.optString("id");
        inputCommand(accept ? "甲方确认" : "甲方退回", accept ? "办理意见" : "退回原因（必填）", "client.decide", id, note -> {
            // A note is required only for a rejection.
            if (!accept && note.trim().isEmpty()) throw new Exception("请填写退回原因。");
            return new JSONObject().put("id", id).put("pass", accept).put("note", note.trim());
        });
    }

    void clientTransfer(JSONObject item) {
        String id = item.optString("id");
        JSONArray handlers = new JSONArray();
        // Starts from the members holding the client_accept role.
        JSONArray all = members("client_accept");
        for (int i = 0; i < all.length(); i++) {
            // Removes the current handler. With members a, b and c and handler b, the list becomes
            // a and c.
            if (!all.optJSONObject(i).optString("id").equals(item.optString("handler"))) handlers.put(all.optJSONObject(i));
        }
        // A transfer needs at least one other handler.
        if (handlers.length() == 0) { message("没有其他获授权的甲方办理人。"); return; }
        pick("转接甲方办理人", handlers, handler -> inputCommand("转接甲方办理人", "转接说明（必填）", "client.transfer", id, note -> {
            if (note.trim().isEmpty()) throw new Exception("请填写转接说明。");
            return new JSONObject().put("id", id).put("handler", handler).put("note", note.trim());
        }));
    }

    void submitDiaryClient(JSONObject diary) {
        String id = diary.optString("id");
        JSONArray handlers = members("client_accept");
        if (handlers.length() == 0) { message("没有获授权的甲方办理人，请先由业务管理员配置原角色。"); return; }
        // Three steps run in sequence: pick a handler, choose viewers (possibly none), then enter
        // a note.
        pick("选择甲方办理人", handlers, handler -> chooseReleasedItems("选择获授权查看人（可不选）",
                members("client_view", "client_review", "client_accept"), true, viewers ->
                inputCommand("提交甲方固定版本", "提交说明（必填）", "client.submit", id, note -> {
                    if (note.trim().isEmpty()) throw new Exception("请填写提交说明。");
                    // The request names the diary as source, the chosen handler, the viewer ids
                    // and the trimmed note.
                    return new JSONObject().put("type", "diary").put("source", id).put("handler", handler)
                            .put("viewers", viewers).put("note", note.trim());
                })));
    }

    /**
     * Multi-select where choosing nothing is allowed. Items are id strings (files, tasks) or
     * records (flag); either way the ids of the chosen ones go to next.
     */
    void chooseReleasedItems(String title, JSONArray items, boolean flag, Released next) {
        String[] labels = new String[items.length()];
        String[] ids = new String[items.length()];
        JSONArray files = ThreeModuleData.array(project, "files");
        JSONArray tasks = ThreeModuleData.array(ThreeModuleData.data(project), "tasks");
        for (int i = 0; i < labels.length; i++) {
            Object item = items.opt(i);
            JSONObject record = item instanceof JSONObject ? (JSONObject) item : null;
            // A record gives its id field; any other item is taken as the id itself.
            ids[i] = record != null ? record.optString("id") : String.valueOf(item);
            if (record == null) record = ThreeModuleData.find(files, ids[i]);
            if (record == null) record = ThreeModuleData.find(tasks, ids[i]);
            // The label is the record's name, then its title, then the bare id. Ids are looked up
            // in the project's files first, then its tasks.
            labels[i] = record == null ? ids[i] : record.optString("name", record.optString("title", ids[i]));
        }
        // Starts unchecked; the listener records each toggle by index.
        boolean[] chosen = new boolean[labels.length];
        new AlertDialog.Builder(this).setTitle(title)
                .setMultiChoiceItems(labels, chosen, (d, i, checked) -> chosen[i] = checked)
                .setPositiveButton("确认", (d, w) -> {
                    JSONArray selected = new JSONArray();
                    // The chosen ids are collected in list order when confirm is pressed.
                    for (int i = 0; i < ids.length; i++) if (chosen[i]) selected.put(ids[i]);
                    next.use(selected);
                }).setNegativeButton("取消", null).show();
    }

    // ---- files ----

    void pickAttachment(String kind, String recordId) { pickAttachment(kind, recordId, ""); }

    /** mode "media": images or video, also the camera; "diary-document": Word, Excel, PDF. */
    void pickAttachment(String kind, String recordId, String mode) {
        // Uploads need both an account and a project, because the target URL uses the project id
        // and revision.
        if (signedInUser == null || project == null) { message("请先登录并选择项目。"); return; }
        // Saved before the picker or camera starts; onActivityResult consumes it.
        upload = new String[]{kind, recordId, mode};
        if ("media".equals(mode)) {
            new AlertDialog.Builder(this).setTitle("上传图片或视频").setItems(new String[]{"拍照", "选择图片或视频"},
                    (d, which) -> { if (which == 0) camera(); else openDocument(mode); }).setNegativeButton("取消", null).show();
        } else openDocument(mode);
    }

    void openDocument(String mode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        if ("media".equals(mode)) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        if ("diary-document".equals(mode)) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/pdf"});
        startActivityForResult(intent, PICK);
    }

    /** The photo goes to filesDir/photos/<uuid>.jpg through PhotoProvider. */
    void camera() {
        // A random name, so consecutive photos never overwrite each other.
        photo = UUID.randomUUID() + ".jpg";
        // The grant flags let the camera app write to the content URI passed in EXTRA_OUTPUT.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri(photo))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Without an app that handles the intent, the user gets a notice instead of a crash.
        try { startActivityForResult(intent, CAMERA); } catch (ActivityNotFoundException e) { message("本机没有可用的相机。"); }
    }

    /**
     * The authority is the package name plus ".photos".
     */
    Uri photoUri(String name) { return Uri.parse("content://" + getPackageName() + ".photos/" + name); }

    String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Any query failure falls through to the URI's last path segment, then to a fixed
            // default name.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception ignored) { }
        return uri.getLastPathSegment() == null ? "附件" : uri.getLastPathSegment();
    }

    static String mime(String type, String name) {
        // Guesses from the name only when no type is given; "a.pdf" with a null type goes through
        // the guess, and an unknown name gives application/octet-stream.
        if (type == null) type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * URLEncoder turns spaces into "+", while a literal "+" is already "%2B", so the replace
     * affects only spaces: "site 1.jpg" becomes "site%201.jpg".
     */
    static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }

    /** Uploads the picked bytes to the record, then reloads the project. */
    void upload(String[] target, Uri uri, String name, String type, String shot) {
        run(() -> {
            try {
                byte[] bytes;
                // Transport.read is given the 32 MiB cap.
                try (InputStream in = getContentResolver().openInputStream(uri)) { bytes = Transport.read(in, LIMIT); }
                // A single read of the volatile field, so the id and revision come from the same
                // project version.
                JSONObject current = project;
                String id = current.getString("id");
                // The revision sent is the one held locally, and kind, record id and name are all
                // URL-encoded.
                api.bytes("/api/projects/" + id + "/files?revision=" + current.getInt("revision") + "&kind=" + encode(target[0])
                        + "&id=" + encode(target[1]) + "&name=" + encode(name), "POST", bytes, type);
                // Reloads on the same worker thread; its UI step reopens the current tab of this
                // project.
                loadProject(id);
                message("主机已确认上传：" + name + "；重新打开记录即可查看。");
            } finally {
                // The camera's file is deleted whether the upload succeeded or failed.
                if (shot != null) new File(new File(getFilesDir(), "photos"), shot).delete();
            }
        });
    }

    /** Reads and checks the original, then asks where to save it (request 11). */
    void download(JSONObject file) {
        if (project == null) { message("请先选择项目。"); return; }
        // A file's own projectId wins over the current project.
        String projectId = file.optString("projectId").isEmpty() ? project.optString("id") : file.optString("projectId");
        run(() -> {
            byte[] bytes = api.bytes("/api/projects/" + projectId + "/files/" + file.getString("id"), "GET", null);
            // Both length and hash must match. A missing size defaults to -1, which no byte length
            // equals, so such a file is always refused.
            if (bytes.length != file.optLong("size", -1) || !Transport.hash(bytes).equals(file.optString("hash"))) {
                throw new Exception("原件校验失败，未保存。");
            }
            // Set before the save dialog opens, so onActivityResult finds the bytes.
            pendingDownload = bytes;
            downloadName = file.optString("name");
            // Starting an activity needs the UI thread.
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime(null, downloadName)).putExtra(Intent.EXTRA_TITLE, downloadName), SAVE));
            message("原件已核对，请选择保存位置。");
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result often carries no data, so uri may be null.
        Uri uri = data == null ? null : data.getData();
        if (requestCode == SAVE) {
            // Taken and nulled before any check, so a second result can never reuse the same
            // bytes.
            byte[] bytes = pendingDownload;
            String name = downloadName;
            pendingDownload = null;
            downloadName = null;
            if (resultCode != RESULT_OK || uri == null || bytes == null) { message("已取消，文件未保存。"); return; }
            run(() -> {
                // Mode "wt" truncates the document, so a shorter file does not keep old trailing
                // bytes.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { out.write(bytes); }
                // Read back: the saved document must match in length and SHA-256.
                byte[] back;
                try (InputStream in = getContentResolver().openInputStream(uri)) { back = Transport.read(in, LIMIT); }
                // A mismatch throws, and run() shows the message.
                if (back.length != bytes.length || !Transport.hash(back).equals(Transport.hash(bytes))) {
                    throw new Exception("保存后回读核验不符，请重新保存。");
                }
                message("已保存并回读核验：" + name + "（" + bytes.length + " 字节）");
            });
        } else if (requestCode == PICK || requestCode == CAMERA) {
            String[] target = upload;
            // Only a camera result has a file to clean up.
            String shot = requestCode == CAMERA ? photo : null;
            upload = null;
            photo = null;
            // A camera result needs no data URI, because the photo went to the EXTRA_OUTPUT
            // location; a pick does need one.
            if (resultCode != RESULT_OK || target == null || (requestCode == PICK && uri == null)) {
                // On cancel or failure the unused photo file is deleted.
                if (shot != null) new File(new File(getFilesDir(), "photos"), shot).delete();
                message("未选择文件，未上传。");
                return;
            }
            if (shot != null) {
                // The name comes from the local time, for example 现场照片-20240101-083000.jpg, and
                // the type is fixed to JPEG.
                upload(target, photoUri(shot), "现场照片-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".jpg", "image/jpeg", shot);
                return;
            }
            String name = displayName(uri);
            // In media mode the picked name must pass OriginalBrowser.media; otherwise nothing is
            // uploaded.
            if ("media".equals(target[2]) && !OriginalBrowser.media(name)) { message("请选择图片或视频文件。"); return; }
            // The resolver's type is used first, and the name-based guess only when it returns
            // null.
            upload(target, uri, name, mime(getContentResolver().getType(uri), name), null);
        }
    }
}
