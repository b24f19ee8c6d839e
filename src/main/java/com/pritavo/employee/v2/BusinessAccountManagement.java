/*
 * Shows the account list to a business admin and creates new ordinary accounts. show fetches the
 * list from the admin endpoint and hands it to render, which rebuilds the content area with one
 * line per user and action buttons that call BusinessAccountActions and BusinessAccountTransfer.
 * same is the shared guard: callers capture the actor id and server origin when a screen opens and
 * pass them back, and any mismatch later drops a stale result or blocks a write. create runs a
 * form whose two flags separate a retryable failure from one whose outcome is unknown.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

final class BusinessAccountManagement {
    /**
     * Management needs a signed-in user whose record has admin set; the null check keeps
     * optBoolean from being called on a missing user.
     */
    static boolean allowed(MainActivity activity) {
        return BusinessAccountPolicy.mayManage(activity.signedInUser != null,
                activity.signedInUser != null && activity.signedInUser.optBoolean("admin"));
    }

    static void show(MainActivity activity) {
        if (!allowed(activity)) { activity.message("账号管理需要业务管理员身份。"); return; }
        String actor = activity.signedInUser.optString("id"), origin = activity.api.profile.optString("origin");
        // A null body asks the admin endpoint for the account list, and the reply is rendered
        // through runOnUiThread.
        activity.run(() -> { JSONObject result = (JSONObject) activity.api.call("/api/admin", null);
                    activity.runOnUiThread(() -> render(activity, result, actor, origin)); });
    }

    static void render(MainActivity activity, JSONObject result, String actor, String origin) {
        // A response that arrives after the admin or server changed is dropped instead of drawn
        // over the new session's screen.
        if (!same(activity, actor, origin)) return;
        activity.content.removeAllViews(); activity.heading("账号与项目管理",
                "新账号不会自动加入项目或获得财务权限。");
        activity.button(activity.content, "创建账号", () -> create(activity));
        JSONArray users = result.optJSONArray("users"); for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i); if (user == null) continue;
            activity.text(user.optString("name") + " · " + user.optString("username") + " · "
                    + (user.optBoolean("admin") ? "业务管理员" : "普通员工") + " · "
                    + (user.optBoolean("active") ? "启用" : "停用"));
            // Action buttons appear only for valid targets, so admins and the signed-in user are
            // listed without them.
            if (BusinessAccountActions.target(activity, user)) {
                activity.button(activity.content, "修改姓名 · " + user.optString("username"),
                        () -> BusinessAccountActions.rename(activity, user));
                activity.button(activity.content, "重置临时密码 · " + user.optString("username"),
                        () -> BusinessAccountActions.reset(activity, user));
                activity.button(activity.content, (user.optBoolean("active") ? "停用" : "启用")
                        + "账号 · " + user.optString("username"),
                        () -> BusinessAccountActions.toggle(activity, user));
                // Transfer and deletion are offered only for disabled accounts; transfer also
                // receives the whole list response.
                if (!user.optBoolean("active")) {
                    activity.button(activity.content, "移交责任 · " + user.optString("username"),
                            () -> BusinessAccountTransfer.request(activity, user, result));
                    activity.button(activity.content, "删除停用账号 · " + user.optString("username"),
                            () -> BusinessAccountTransfer.remove(activity, user));
                }
            }
        }
        if (activity.project != null) activity.button(activity.content, "当前项目与成员管理",
                () -> MobileFullBusiness.showProjectAdmin(activity));
        activity.button(activity.content, "刷新账号列表", () -> show(activity));
        activity.button(activity.content, "返回工作台", activity::welcome);
    }

    static boolean same(MainActivity activity, String actor, String origin) {
        // actor and origin are the values captured when the calling screen opened, and a null
        // profile counts as a change.
        return allowed(activity) && actor.equals(activity.signedInUser.optString("id"))
                && activity.api.profile != null && origin.equals(activity.api.profile.optString("origin"));
    }

    static void create(MainActivity activity) {
        if (!allowed(activity)) { activity.message("账号管理需要业务管理员身份。"); return; }
        String actor = activity.signedInUser.optString("id"), origin = activity.api.profile.optString("origin");
        Ui.Dlg form = new Ui.Dlg(activity, "创建普通员工账号");
        form.muted("填写登录名、姓名和单位。临时密码由主机生成，仅在创建成功后显示，"
                + "请私下交给本人；首次登录须修改。");
        EditText usernameField = Ui.input(activity, "登录名（小写字母、数字、点、下划线或短横线）", false),
                nameField = Ui.input(activity, "姓名", false), unitField = Ui.input(activity, "单位", false);
        // Turning off state saving keeps the typed values out of the saved instance state, so they
        // are not restored when the activity is recreated.
        usernameField.setSaveEnabled(false); nameField.setSaveEnabled(false); unitField.setSaveEnabled(false);
        // The one-element arrays are mutable flags shared by the confirm handler, the background
        // work and its UI callbacks: sending blocks double taps during a request, and uncertain
        // blocks any resubmission once the outcome cannot be known.
        form.add(usernameField); form.add(nameField); form.add(unitField); boolean[] sending = new boolean[1],
                uncertain = new boolean[1]; form.cancel("取消");
        form.confirm("确认创建账号", () -> {
            if (sending[0] || uncertain[0] || activity.busy) return;
            if (!same(activity, actor, origin)) {
                form.error("账号或连接已变化，请重新打开管理页面。");
                return; }
            String username = usernameField.getText().toString().trim(), name = nameField.getText().toString().trim(),
                    org = unitField.getText().toString().trim();
            if (!BusinessAccountPolicy.validUsername(username)) {
                form.error("登录名须为 3–64 位小写字母、数字、点、"
                        + "下划线或短横线，并与拟创建的 VPN 用户名一致。");
                return; }
            if (name.isEmpty() || org.isEmpty()) {
                form.error("请填写姓名和单位。"); return; }
            // While sending, the dialog cannot be cancelled and both buttons are disabled, so the
            // form stays open until a result or failure arrives.
            sending[0] = true; form.dialog.setCancelable(false);
            form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            form.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            // same is checked again before sending; a refusal here is local and marks the attempt
            // as never sent.
            activity.run(() -> { try { if (!same(activity, actor, origin))
                        throw new Transport.LocalWriteRefusal("账号或连接已变化，本次未发送。");
                    JSONObject result = (JSONObject) activity.api.call("/api/admin", new JSONObject()
                            .put("action", "user.create")
                            .put("username", username).put("name", name).put("unit", org));
                    JSONObject user = result.optJSONObject("user");
                    String temporary = result.optString("temporaryPassword");
                    // The reply must echo the requested username with a well-formed id and
                    // temporary password; otherwise a status-0 failure flagged outcome-unknown is
                    // thrown, which the catch treats as uncertain.
                    if (user == null || !BusinessAccountPolicy.acknowledges(username,
                            user.optString("username"), user.optString("id"), temporary))
                        throw new Transport.ApiFailure(0,
                                "创建结果缺少有效确认，请先核对账号列表，不要重复创建。", true);
                    // If the identity changed after a successful create, the password is not
                    // shown, the form is marked uncertain, cancel is restored and confirm stays
                    // disabled.
                    activity.runOnUiThread(() -> { if (!same(activity, actor, origin)) {
                                uncertain[0] = true; form.dialog.setCancelable(true);
                                form.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                form.error("账号或连接已变化，请由原管理员核对创建结果。");
                                return; }
                                form.dismiss();
                                AlertDialog alert = new AlertDialog.Builder(activity)
                                        .setTitle("账号已创建，请单独交给本人").setMessage("账号："
                                                + username + "\n临时密码：" + temporary
                                                + "\n\n首次登录必须修改；新账号尚未获项目权限。"
                                                + "不要发到群聊。")
                                        .setPositiveButton("已知晓",
                                                (dialog, ignored) -> show(activity)).create();
                                alert.getWindow().addFlags(
                                        android.view.WindowManager.LayoutParams.FLAG_SECURE);
                                alert.show(); }); }
                    catch (Exception e) { boolean preSend = e instanceof Transport.LocalWriteRefusal
                            || (e instanceof Transport.ApiFailure
                            && ((Transport.ApiFailure) e).status >= 400
                            && ((Transport.ApiFailure) e).status < 500
                            && !((Transport.ApiFailure) e).outcomeUnknown);
                            // A failure counts as pre-send only for a local refusal or a 4xx
                            // status not flagged outcome-unknown: a 409 leaves confirm enabled for
                            // a corrected retry, while a 500 or the status-0 acknowledgement
                            // failure set uncertain and keep confirm disabled.
                            uncertain[0] = !preSend;
                            activity.runOnUiThread(() -> { sending[0] = false;
                                form.dialog.setCancelable(true);
                                form.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                // Confirm comes back only when the request is known not to have
                                // taken effect; cancel is always restored so the admin can leave.
                                form.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setEnabled(!uncertain[0]);
                                form.error(e.getMessage() + (uncertain[0] ? "\n结果待核对；"
                                        + "请查看账号列表及‘待核对操作’，不要重复提交。" : ""));
                            });
                        // A 401 is rethrown after the form is updated, so activity.run also
                        // receives the authentication failure.
                        if (e instanceof Transport.ApiFailure
                                && ((Transport.ApiFailure) e).status == 401) throw e; }});
        }); form.show();
    }
}
