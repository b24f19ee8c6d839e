/*
 * Shows a modal form that takes one text value, turns it into a JSON payload and sends it either
 * to the admin endpoint or as a project command tied to a revision and request id. Drafts and
 * their submission state live in a static map keyed by origin, user, project, action and key, so
 * reopening the same form in the same process reuses the same BusinessInputSubmission and its
 * text. The entry points check sign-in and scope. The constructor binds the shared submission, and
 * submit builds the payload on the UI thread before handing the send to activity.worker. A finally
 * block then returns to the UI thread to either drop the draft and dismiss, or re-render with the
 * outcome. Close and review paths read the submission state, so an unresolved result leads to the
 * check dialog instead of a silent discard.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class BusinessInputDialog {
    /**
     * Turns the entered text into the request body; any exception it throws is shown in the form
     * and nothing is sent.
     */
    interface Payload { JSONObject make(String value) throws Exception; }

    /**
     * Drafts shared by all instances in this process; every access locks the map itself because
     * entries are also removed from the review callback registered through bindPendingReview.
     */
    private static final Map<String, BusinessInputSubmission> edits = new HashMap<>();

    private final MainActivity activity;
    private final Ui.Dlg dialog;
    private final EditText field;
    private final Button check;
    private final BusinessInputSubmission submission;
    private final boolean admin;
    private final String action;
    private final Payload payload;
    private final Runnable after;
    private final String origin;
    private final String user;
    private final String project;
    private final String key;
    /**
     * Null means submit uses the project's revision as it is at submit time; otherwise this fixed
     * revision is sent.
     */
    private final Integer requiredRevision;
    /**
     * A copy of the payload built in submit and read later by the worker's send and acknowledges.
     */
    private JSONObject prepared;
    /**
     * Set only by openBoundAtRevision, after construction; null disables both boundary checks.
     */
    private DeletionBoundary sourceBoundary;

    static void open(MainActivity activity, String title, String hint, String action, String key, Payload payload) {
        if (activity.signedInUser == null || activity.project == null) {
            activity.message("请先登录并选择项目。");
            return;
        }
        new BusinessInputDialog(activity, title, hint, action, key, payload, false, null, null).show();
    }

    /**
     * Only a signed-in user is required here; a null project is stored as "" in both the project
     * field and the key.
     */
    static void openAdmin(MainActivity activity, String title, String hint, String action, String key,
                          Payload payload, Runnable after) {
        if (activity.signedInUser == null) {
            activity.message("请先登录业务管理员账号。");
            return;
        }
        new BusinessInputDialog(activity, title, hint, action, key, payload, true, after, null).show();
    }

    /**
     * A negative revision is refused before any dialog is built.
     */
    static void openAtRevision(MainActivity activity, String title, String hint, String action, String key,
                               Payload payload, int revision) {
        if (activity.signedInUser == null || activity.project == null || revision < 0) {
            activity.message("请重新读取原项目的恢复列表。");
            return;
        }
        new BusinessInputDialog(activity, title, hint, action, key, payload, false, null, revision).show();
    }

    /**
     * The boundary is assigned after the constructor, which has no parameter for it, but before
     * show, so the first render already checks it.
     */
    static void openBoundAtRevision(MainActivity activity, String title, String hint, String action, String key,
                                    Payload payload, int revision, DeletionBoundary source) {
        if (!RecordDeletion.sameScope(activity, source) || revision < 0) {
            activity.message("原会话或项目版本已变化，请重新打开记录。");
            return;
        }
        BusinessInputDialog created = new BusinessInputDialog(
                activity, title, hint, action, key, payload, false, null, revision);
        created.sourceBoundary = source;
        created.show();
    }

    private BusinessInputDialog(MainActivity activity, String title, String hint, String action, String key,
                                Payload payload, boolean admin, Runnable after, Integer requiredRevision) {
        this.activity = activity;
        this.action = action;
        this.payload = payload;
        this.admin = admin;
        this.after = after;
        this.requiredRevision = requiredRevision;
        // Origin, user and project are captured once, and sameScope later compares the live
        // activity against them.
        this.origin = activity.api.profile == null ? "" : activity.api.profile.optString("origin");
        this.user = activity.signedInUser.optString("id");
        this.project = activity.project == null ? "" : activity.project.optString("id");
        // Prefixing the origin and a colon to the logical key keeps drafts for the same user,
        // project and action on different servers apart.
        this.key = origin + ":" + ThreeModuleMutation.logicalKey(user, project, action, key);
        BusinessInputSubmission current;
        // Get-or-create under the lock, so two dialogs opened for the same key share one
        // submission.
        synchronized (edits) {
            current = edits.get(this.key);
            if (current == null) {
                current = new BusinessInputSubmission(false);
                edits.put(this.key, current);
            }
        }
        submission = current;
        // Building a dialog needs a signed-in user, so a submission left waiting for login is
        // marked authenticated again here.
        if (submission.needsAuthentication()) submission.authenticatedAgain();
        dialog = new Ui.Dlg(activity, title);
        dialog.add(Ui.body(activity, hint));
        field = Ui.input(activity, hint, false);
        // Android will not restore this field from saved state; its text comes only from
        // submission.text().
        field.setSaveEnabled(false);
        field.setText(submission.text());
        dialog.add(field);
        dialog.muted("未提交填写仅保留在本次应用运行中，不自动提交；应用结束后不保证恢复。结果未确认时先核对原记录和历史。");
        check = Ui.button(activity, "核对上一笔结果", "secondary");
        check.setOnClickListener(v -> review());
        dialog.add(check);
        dialog.cancel("关闭").confirm("确认保存", this::submit);
    }

    /**
     * Buttons and listeners are changed only after dialog.show(), because AlertDialog creates its
     * buttons on show. Because cancelling is disabled and both the negative button and Back go to
     * close, the in-flight and draft rules cannot be skipped.
     */
    private void show() {
        dialog.show();
        dialog.dialog.setCancelable(false);
        dialog.dialog.setCanceledOnTouchOutside(false);
        dialog.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> close());
        dialog.dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            // Both key events are consumed, but only ACTION_UP acts, so one Back press calls close
            // once.
            if (event.getAction() == KeyEvent.ACTION_UP) close();
            return true;
        });
        render();
    }

    /**
     * Returns false if the user id, project id or origin differs from the captured values, if the
     * profile is gone, or if a bound boundary no longer matches. A null project compares as "", so
     * an admin form opened without a project stays in scope only while no project is selected.
     */
    private boolean sameScope() {
        return (sourceBoundary == null || RecordDeletion.sameIdentity(activity, sourceBoundary))
                && activity.signedInUser != null
                && user.equals(activity.signedInUser.optString("id"))
                && project.equals(activity.project == null ? "" : activity.project.optString("id")) && activity.api.profile != null
                && origin.equals(activity.api.profile.optString("origin"));
    }

    /**
     * Save needs the submission to allow sending, an unchanged scope and an idle activity. The
     * check button appears only in UNKNOWN, REFRESH_FAILED or ACKNOWLEDGED.
     */
    private void render() {
        field.setEnabled(submission.mayEdit());
        dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(submission.maySend() && sameScope() && !activity.busy);
        check.setVisibility(submission.state() == ThreeModuleMutation.State.UNKNOWN
                || submission.state() == ThreeModuleMutation.State.REFRESH_FAILED
                || submission.state() == ThreeModuleMutation.State.ACKNOWLEDGED ? View.VISIBLE : View.GONE);
        check.setEnabled(!submission.inFlight() && sameScope() && !submission.needsAuthentication());
        dialog.error(submission.message());
    }

    private void submit() {
        if (activity.busy || !submission.maySend()) return;
        // Scope is checked again at tap time, because it may have changed since the last render.
        if (!sameScope()
                || (sourceBoundary != null && !RecordDeletion.sameScope(activity, sourceBoundary))) {
            dialog.error("原会话、账号、服务或项目版本已变化；本次未发送，请重新打开记录。");
            return;
        }
        // Example: with no fixed revision and a project at revision 7, the command carries 7; with
        // no project it carries -1.
        int revision = requiredRevision != null ? requiredRevision
                : activity.project == null ? -1 : activity.project.optInt("revision");
        try {
            // The text is stored before the payload is built, so a failing payload still keeps
            // what was typed.
            submission.edit(field.getText().toString());
            // Parsing the payload's text gives a separate object, so later changes to the returned
            // object do not reach the request.
            prepared = new JSONObject(payload.make(submission.text()).toString());
        } catch (Exception e) {
            dialog.error(BusinessInputSubmission.safeMessage(e));
            return;
        }
        // If begin refuses, nothing is marked busy and no send is queued.
        if (!submission.begin()) return;
        activity.busy = true;
        activity.showBusy("正在等待本次业务保存结果，请勿重复提交。");
        render();
        // The request runs off the UI thread; the finally block clears busy whatever perform
        // throws.
        activity.worker.execute(() -> {
            try {
                submission.perform(new BusinessInputSubmission.Port() {
                    @Override
                    public Object send(String text) throws Exception {
                        // Checked again on the worker, since the boundary can change between the
                        // tap and the send; throwing here refuses before any call is made.
                        if (sourceBoundary != null && !RecordDeletion.sameScope(activity, sourceBoundary)) {
                            throw new Transport.LocalWriteRefusal("原会话或项目版本已变化，本次未发送。");
                        }
                        if (admin) return activity.api.call("/api/admin", prepared);
                        // The review callback is bound to this request id before sending. When a
                        // confirmed review resolves it, the draft is removed only if the map still
                        // holds this same submission, so a newer draft under the key survives.
                        activity.api.bindPendingReview(submission.requestId(), project, action,
                                (confirmed, release) -> {
                                    boolean resolved = submission.reviewedByOwner(confirmed, release);
                                    if (resolved && confirmed) synchronized (edits) {
                                        if (edits.get(key) == submission) edits.remove(key);
                                    }
                                    return resolved;
                                });
                        return activity.api.call("/api/projects/" + project + "/command", new JSONObject()
                                .put("revision", revision).put("requestId", submission.requestId())
                                .put("action", action).put("payload", prepared));
                    }

                    @Override
                    public boolean acknowledges(Object response, int previousRevision) {
                        return admin ? adminAcknowledgement(response, action, prepared)
                                : ThreeModuleMutation.acknowledgement(response, previousRevision);
                    }

                    @Override
                    public void refresh() throws Exception {
                        if (admin) {
                            // Deleting the project clears the selection before the admin data is
                            // read again.
                            if ("project.delete-empty".equals(action)) activity.project = null;
                            activity.api.call("/api/admin", null);
                        } else {
                            activity.loadProject(project);
                        }
                    }
                }, revision, action);
            } finally {
                activity.runOnUiThread(() -> {
                    activity.busy = false;
                    activity.hideBusy();
                    // Only REFRESHED counts as finished: the draft is dropped, the form closes,
                    // after runs and a success result is shown. Any other state keeps the draft
                    // and shows the message as an error.
                    if (submission.state() == ThreeModuleMutation.State.REFRESHED) {
                        synchronized (edits) { edits.remove(key); }
                        dialog.dismiss();
                        if (after != null) after.run();
                        activity.showResult(submission.message(), false);
                    } else {
                        if (submission.needsAuthentication()) activity.sessionExpired();
                        render();
                        activity.showResult(submission.message(), true);
                    }
                });
            }
        });
    }

    /**
     * Each known action needs specific fields to echo the prepared body. Example: user.name with
     * id u1 and name A is acknowledged only when ok is Boolean true and the returned user has id
     * u1 and name A. A string "true" fails, and unknown actions return false.
     */
    static boolean adminAcknowledgement(Object response, String action, JSONObject prepared) {
        if (!(response instanceof JSONObject)) return false;
        JSONObject json = (JSONObject) response;
        if ("user.name".equals(action)) {
            JSONObject user = json.optJSONObject("user");
            return Boolean.TRUE.equals(json.opt("ok")) && user != null
                    && prepared.optString("id").equals(user.optString("id"))
                    && prepared.optString("name").equals(user.optString("name"));
        }
        if ("project.rename".equals(action)) {
            return json.opt("id") instanceof String && json.opt("name") instanceof String
                    && prepared.optString("id").equals(json.opt("id"))
                    && prepared.optString("name").equals(json.opt("name"));
        }
        if ("project.delete-empty".equals(action)) {
            return Boolean.TRUE.equals(json.opt("deleted"))
                    && json.opt("id") instanceof String && prepared.optString("id").equals(json.opt("id"));
        }
        // The prepared body has no id for a new subproject, so the returned id is only checked to
        // be 32 lowercase hex characters.
        return "project.create-subproject".equals(action)
                && json.opt("id") instanceof String && ((String) json.opt("id")).matches("[a-f0-9]{32}")
                && json.opt("name") instanceof String && json.opt("parentId") instanceof String
                && json.opt("leadUserId") instanceof String
                && prepared.optString("name").equals(json.opt("name"))
                && prepared.optString("parentId").equals(json.opt("parentId"))
                && prepared.optString("leadUserId").equals(json.opt("leadUserId"));
    }

    /**
     * Requests already sent cannot be abandoned. When login is needed, dismissing keeps the map
     * entry, so reopening restores the text.
     */
    private void close() {
        if (submission.inFlight() || submission.state() == ThreeModuleMutation.State.SENDING) {
            dialog.error("正在等待主机结果，不能中断或放弃已发送请求。"); return;
        }
        if (submission.needsAuthentication()) {
            new AlertDialog.Builder(activity).setTitle("关闭编辑后重新登录")
                    .setMessage("本次业务填写仍保留在当前应用运行中，不自动提交；请本人重新登录后回到原记录继续。")
                    .setPositiveButton("保留并重新登录", (d, i) -> dialog.dismiss())
                    .setNegativeButton("继续查看", null).show();
            return;
        }
        // Storing the field first makes the draft in the map match what is on screen before the
        // close decision.
        if (submission.mayEdit()) submission.edit(field.getText().toString());
        BusinessInputSubmission.Close decision =
                submission.close(BusinessInputSubmission.Choice.DISCARD);
        if (decision == BusinessInputSubmission.Close.CHECK) { review(); return; }
        // An empty draft is dropped without asking.
        if (submission.text().isEmpty()) { forgetAndClose(); return; }
        new AlertDialog.Builder(activity).setTitle("未保存内容")
                .setMessage("保存仍执行当前页面的真实业务操作，并由主机核验权限和状态。")
                .setPositiveButton("保存", (d, i) -> choose(BusinessInputSubmission.Choice.SAVE))
                .setNegativeButton("放弃", (d, i) -> choose(BusinessInputSubmission.Choice.DISCARD))
                .setNeutralButton("取消", (d, i) -> choose(BusinessInputSubmission.Choice.CANCEL)).show();
    }

    /**
     * Outcomes other than SAVE, DISCARD, SAVED and CHECK leave the form open.
     */
    private void choose(BusinessInputSubmission.Choice selected) {
        BusinessInputSubmission.Close decision = submission.close(selected);
        if (decision == BusinessInputSubmission.Close.SAVE) submit();
        else if (decision == BusinessInputSubmission.Close.DISCARD
                || decision == BusinessInputSubmission.Close.SAVED) forgetAndClose();
        else if (decision == BusinessInputSubmission.Close.CHECK) review();
    }

    /**
     * Removing the entry makes the next open start with a new submission.
     */
    private void forgetAndClose() {
        synchronized (edits) { edits.remove(key); }
        dialog.dismiss();
    }

    /**
     * Ignored while a request is in flight. The text is selectable so the request id and draft can
     * be copied. Keep-and-return dismisses the form but leaves the entry in the map.
     */
    private void review() {
        if (submission.inFlight() || submission.state() == ThreeModuleMutation.State.SENDING) {
            return;
        }
        if (!sameScope() || submission.needsAuthentication()) {
            dialog.error("请先重新登录原账号并回到原项目核对；待核对状态没有解除。"); return;
        }
        TextView content = Ui.body(activity, submission.message() + "\n操作编号："
                + submission.requestId() + "\n\n请回到原事项／单据，核对记录和操作历史。普通刷新、版本变化和重新登录均不证明这一笔未执行。\n\n本次填写：\n" + submission.text());
        content.setTextIsSelectable(true);
        new AlertDialog.Builder(activity).setTitle("先核对上一笔结果").setView(content)
                .setPositiveButton("保留并返回核对", (d, i) -> dialog.dismiss())
                .setNegativeButton("继续查看", null)
                .setNeutralButton("已核对", (d, i) -> confirmReview()).show();
    }

    private void confirmReview() {
        if (submission.inFlight() || !sameScope() || submission.needsAuthentication()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("本人已核对原记录与历史？")
                .setMessage("确认只记录本人的核对判断，并同步处理同一操作编号的本机标记，不会重新提交。仍不能确定时请取消。")
                .setPositiveButton("已找到结果", (d, i) -> completeReview(true))
                .setNegativeButton("取消", null);
        // The not-executed option is offered only while the outcome is UNKNOWN.
        if (submission.state() == ThreeModuleMutation.State.UNKNOWN) {
            builder.setNeutralButton("已核实未执行", (d, i) -> new AlertDialog.Builder(activity)
                    .setTitle("明确确认未执行")
                    .setMessage("已核对原记录和历史并确认这一笔没有执行？确认后仍需本人主动保存，不自动重试。")
                    .setPositiveButton("确认未执行", (rd, ri) -> completeReview(false))
                    .setNegativeButton("取消", null).show());
        }
        builder.show();
    }

    /**
     * Admin reviews are settled locally: only an accepted found=true closes the form, and anything
     * else re-renders with the draft kept. Project reviews are reported through reviewPending
     * first, then the form closes if found or re-renders otherwise.
     */
    private void completeReview(boolean found) {
        if (activity.busy || submission.inFlight() || !sameScope()
                || submission.needsAuthentication()) return;
        if (admin) {
            if (!submission.ownerConfirmed(found) || !found) { render(); return; }
            forgetAndClose();
            return;
        }
        activity.run(() -> {
            activity.api.reviewPending(submission.requestId(), found);
            activity.runOnUiThread(() -> {
                if (found) forgetAndClose(); else render();
            });
        });
    }
}
