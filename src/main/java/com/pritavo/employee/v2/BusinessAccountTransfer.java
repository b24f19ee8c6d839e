/*
 * Runs the administrator flows for handing a deactivated employee account's responsibilities to
 * another user, cancelling a pending handover and deleting a deactivated account, plus the
 * recipient's inbox for accepting or declining. Each flow records the signed-in user id and the
 * connection origin before it starts, loads a server preview on a background task, and builds its
 * dialog on the UI thread. Every confirm button sends its request through submit. The actor and
 * origin are checked against the live session before the preview is shown, before anything is sent
 * and before success is reported, so a user or host switch never acts on stale data.
 */
package com.pritavo.employee.v2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class BusinessAccountTransfer {

    /**
     * Returns an empty string when nobody is signed in, which same treats as never matching.
     */
    static String actor(MainActivity activity) {
        return activity.signedInUser == null ? "" : activity.signedInUser.optString("id");
    }

    /**
     * True only when a non-empty captured actor is still the signed-in user and a profile exists
     * whose origin equals the captured one.
     */
    static boolean same(MainActivity activity, String actorId, String origin) {
        return !actorId.isEmpty() && actorId.equals(actor(activity))
                && activity.api.profile != null && origin.equals(activity.api.profile.optString("origin"));
    }

    /**
     * Sends one admin write from an open dialog and reports the outcome in it, closing the dialog
     * only when the server confirms.
     */
    static void submit(MainActivity activity, Ui.Dlg dialog, JSONObject request, String actorId, String origin, String done) {
        if (activity.busy || !same(activity, actorId, origin)) {
            dialog.error("业务身份或连接已变化，请重新读取。");
            return;
        }
        // Disabled before dispatch so a second tap cannot queue another write while this one is in
        // flight.
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        activity.run(() -> {
            try {
                // Re-checked on the background thread because the session may change between the
                // tap and the network call; this refusal is raised before any request goes out.
                if (!same(activity, actorId, origin)) throw new Transport.LocalWriteRefusal("业务身份已变化，尚未发送。");
                JSONObject result = (JSONObject) activity.api.call("/api/admin", request);
                // Only a Boolean true "ok" counts as confirmed; a missing, false or string value
                // is raised as an ApiFailure with status 0, since the write may already have
                // landed.
                if (!Boolean.TRUE.equals(result.opt("ok"))) {
                    throw new Transport.ApiFailure(0, "结果缺少确认，请先核对，不要重复提交。", true);
                }
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    if (same(activity, actorId, origin)) activity.message(done);
                });
            } catch (Exception e) {
                // An unknown outcome keeps the submit button disabled to prevent a duplicate write
                boolean unknown = e instanceof Transport.ApiFailure && ((Transport.ApiFailure) e).outcomeUnknown;
                String message = e.getMessage();
                activity.runOnUiThread(() -> {
                    // Errors other than an unknown outcome re-enable the button, so the user can
                    // correct the input and retry.
                    dialog.error(message + (unknown ? "\n结果待核对，已停止重复提交。" : ""));
                    dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!unknown);
                });
                // A 401 is rethrown after the error is shown, so it leaves this task and reaches
                // activity.run.
                if (e instanceof Transport.ApiFailure && ((Transport.ApiFailure) e).status == 401) throw e;
            }
        });
    }

    /**
     * Starts a handover for a deactivated owner, or offers to cancel one that is already pending,
     * using the user list in directory as candidate recipients.
     */
    static void request(MainActivity activity, JSONObject owner, JSONObject directory) {
        // Owners that fail the shared target check, or are still active, are refused with a
        // message and no request is made.
        if (!BusinessAccountActions.target(activity, owner) || owner.optBoolean("active")) {
            activity.message("请先停用另一个普通员工账号；仅停用不会转移责任。");
            return;
        }
        // Captured now so each later step can detect a change of user or host through same.
        String actorId = actor(activity);
        String origin = activity.api.profile.optString("origin");
        String ownerId = owner.optString("id");
        activity.run(() -> {
            JSONObject preview = (JSONObject) activity.api.call("/api/admin?accountPreview=" + ownerId, null);
            activity.runOnUiThread(() -> {
                if (!same(activity, actorId, origin)) return;
                JSONObject pending = preview.optJSONObject("pendingTransfer");
                // While a handover awaits the recipient, the only action offered is cancelling it;
                // its id and version go into the request so a handover changed since the preview
                // is not the one cancelled.
                if (pending != null) {
                    Ui.Dlg cancel = new Ui.Dlg(activity, "等待接收人确认");
                    cancel.muted("管理员不能代替接收人确认。可取消此笔待接收移交；原账号继续停用。");
                    cancel.cancel("返回");
                    cancel.confirm("取消待接收移交", () -> {
                        try {
                            JSONObject request = new JSONObject().put("action", "user.transfer.cancel")
                                    .put("id", pending.getString("id"))
                                    .put("expectedVersion", pending.getInt("version"));
                            submit(activity, cancel, request, actorId, origin, "已取消移交，原账号仍停用。");
                        } catch (Exception e) { cancel.error(e.getMessage()); }
                    });
                    cancel.show();
                    return;
                }
                // targets and labels are parallel lists, so a spinner position indexes straight
                // into targets. Example: users [owner, B active, C inactive] gives targets [B] and
                // one label "B's name · B's username".
                ArrayList<JSONObject> targets = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();
                JSONArray users = directory.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++) {
                    JSONObject item = users.optJSONObject(i);
                    if (item != null && item.optBoolean("active") && !ownerId.equals(item.optString("id"))) {
                        targets.add(item);
                        labels.add(item.optString("name") + " · " + item.optString("username"));
                    }
                }
                Ui.Dlg dialog = new Ui.Dlg(activity, "发起账号责任移交");
                dialog.muted("接收人须本人登录确认，并已有对应项目和岗位权限。密码、VPN 身份及权限不复制，历史作者保留。");
                Spinner receiver = new Spinner(activity);
                receiver.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
                EditText note = Ui.input(activity, "移交说明", false);
                dialog.add(receiver);
                dialog.add(note);
                dialog.cancel("取消");
                dialog.confirm("发起，等待本人接收", () -> {
                    try {
                        // An empty spinner reports -1, so the range check also covers the case
                        // where no user can receive.
                        int at = receiver.getSelectedItemPosition();
                        if (at < 0 || at >= targets.size()) { dialog.error("请选择接收人。"); return; }
                        // The preview plan's digest is sent back so the request applies only to
                        // the plan the admin saw; a missing plan or digest raises JSONException,
                        // which is shown in the dialog.
                        JSONObject request = new JSONObject().put("action", "user.transfer.request")
                                .put("id", ownerId).put("targetId", targets.get(at).getString("id"))
                                .put("note", note.getText().toString())
                                .put("expectedDigest", preview.getJSONObject("plan").getString("digest"));
                        submit(activity, dialog, request, actorId, origin, "已发起移交，等待接收人本人确认。原账号继续停用。");
                    } catch (Exception e) { dialog.error(e.getMessage()); }
                });
                dialog.show();
            });
        });
    }

    /**
     * Deletes a deactivated owner's login after a server preview reports it eligible.
     */
    static void remove(MainActivity activity, JSONObject owner) {
        if (!BusinessAccountActions.target(activity, owner) || owner.optBoolean("active")) {
            activity.message("请先停用另一个普通员工账号。");
            return;
        }
        String actorId = actor(activity);
        String origin = activity.api.profile.optString("origin");
        String ownerId = owner.optString("id");
        activity.run(() -> {
            JSONObject preview = (JSONObject) activity.api.call("/api/admin?deletePreview=" + ownerId, null);
            activity.runOnUiThread(() -> {
                if (!same(activity, actorId, origin)) return;
                // When the preview is not eligible, the blockers array is shown as raw JSON and no
                // dialog opens.
                if (!preview.optBoolean("eligible")) {
                    activity.message("暂不能删除：" + preview.optJSONArray("blockers"));
                    return;
                }
                Ui.Dlg dialog = new Ui.Dlg(activity, "删除停用账号");
                dialog.muted("请输入完整登录名“" + owner.optString("username") + "”。登录账号将移除，历史身份与审计保留；删除后不能重新启用。");
                EditText confirm = Ui.input(activity, "完整登录名", false);
                dialog.add(confirm);
                dialog.cancel("取消");
                dialog.confirm("确认删除停用账号", () -> {
                    try {
                        // The typed login name is sent unchecked as "confirm", together with the
                        // preview's digest.
                        JSONObject request = new JSONObject().put("action", "user.delete").put("id", ownerId)
                                .put("expectedDigest", preview.getString("expectedDigest"))
                                .put("confirm", confirm.getText().toString());
                        submit(activity, dialog, request, actorId, origin, "登录账号已移除，历史身份和审计保留。");
                    } catch (Exception e) { dialog.error(e.getMessage()); }
                });
                dialog.show();
            });
        });
    }

    /**
     * Rebuilds the content area with the handovers waiting for the signed-in user.
     */
    static void inbox(MainActivity activity) {
        String actorId = actor(activity);
        // Without a signed-in actor there is no recipient to match, so nothing is fetched.
        if (actorId.isEmpty()) { activity.message("请先登录业务账号。"); return; }
        String origin = activity.api.profile.optString("origin");
        activity.run(() -> {
            JSONObject result = (JSONObject) activity.api.call("/api/admin?transferInbox=1", null);
            activity.runOnUiThread(() -> {
                if (!same(activity, actorId, origin)) return;
                activity.content.removeAllViews();
                activity.heading("接收账号移交", "仅指定接收人本人可以确认。不会复制权限、密码或 VPN 身份。");
                JSONArray items = result.optJSONArray("transfers");
                if (items == null || items.length() == 0) activity.text("没有待接收移交。");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Skips entries addressed to anyone other than the signed-in user, even if the
                    // server returns them.
                    if (item == null || !actorId.equals(item.optString("target_id"))) continue;
                    JSONObject source = item.optJSONObject("source");
                    activity.text((source == null ? "" : source.optString("name") + " · "
                            + source.optString("username")) + "\n" + item.optString("note"));
                    activity.button(activity.content, "本人确认接收", () -> decide(activity, item, true));
                    activity.button(activity.content, "拒绝接收", () -> decide(activity, item, false));
                }
                // Refresh runs the whole fetch again, including the session check.
                activity.button(activity.content, "刷新移交列表", () -> inbox(activity));
                activity.button(activity.content, "返回工作台", activity::welcome);
            });
        });
    }

    /**
     * Lets the named recipient accept or decline one handover after typing the exact button
     * phrase.
     */
    static void decide(MainActivity activity, JSONObject item, boolean accept) {
        String actorId = actor(activity);
        String origin = activity.api.profile.optString("origin");
        String expected = accept ? "确认接收" : "拒绝接收";
        // Compared before any dialog opens, so an item for another user cannot be acted on from
        // this session.
        if (!actorId.equals(item.optString("target_id"))) { activity.message("接收身份不匹配。"); return; }
        Ui.Dlg dialog = new Ui.Dlg(activity, accept ? "本人确认接收" : "拒绝接收");
        dialog.muted("主机将重新核对责任、账号状态和你现有的项目权限。请输入“" + expected + "”。");
        EditText confirm = Ui.input(activity, expected, false);
        dialog.add(confirm);
        dialog.cancel("取消");
        dialog.confirm(expected, () -> {
            try {
                // The input must equal the phrase exactly, with no trimming; a mismatch keeps the
                // dialog open and sends nothing.
                if (!expected.equals(confirm.getText().toString())) { dialog.error("确认文字不匹配。"); return; }
                // The action name follows accept; version and plan digest bind the decision to the
                // item as listed in the inbox.
                JSONObject request = new JSONObject().put("action",
                        accept ? "user.transfer.accept" : "user.transfer.decline")
                        .put("id", item.getString("id")).put("expectedVersion", item.getInt("version"))
                        .put("expectedDigest", item.getString("plan_digest"))
                        .put("confirm", expected);
                submit(activity, dialog, request, actorId, origin, accept
                        ? "已接收。管理员可核对后删除原停用账号，历史作者保留。"
                        : "已拒绝接收，原责任未改变。");
            } catch (Exception e) { dialog.error(e.getMessage()); }
        });
        dialog.show();
    }
}
