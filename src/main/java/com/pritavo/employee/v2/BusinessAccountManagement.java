package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

final class BusinessAccountManagement {
    static boolean allowed(MainActivity a) {
        // A missing signedInUser counts as not signed in, so callers can dereference it once this
        // returns true.
        return BusinessAccountPolicy.mayManage(a.signedInUser != null,
                a.signedInUser != null && a.signedInUser.optBoolean("admin"));
    }

    static void show(MainActivity a) {
        if (!allowed(a)) { a.message("账号管理需要业务管理员身份。"); return; }
        // The actor and origin are captured before the asynchronous call, so render can drop a
        // reply that arrives after the user or host changed.
        String actor = a.signedInUser.optString("id"), origin = a.api.profile.optString("origin");
        a.run(() -> { JSONObject r = (JSONObject) a.api.call("/api/admin", null);
                    a.runOnUiThread(() -> render(a, r, actor, origin)); });
    }

    static void render(MainActivity a, JSONObject r, String actor, String origin) {
        // A stale reply leaves the current screen unchanged.
        if (!same(a, actor, origin)) return;
        a.content.removeAllViews(); a.heading("账号与项目管理",
                "新账号不会自动加入项目或获得财务权限。");
        a.button(a.content, "创建账号", () -> create(a));
        // A missing users array or a null entry renders no rows instead of failing.
        JSONArray users = r.optJSONArray("users"); for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i); if (user == null) continue;
            a.text(user.optString("name") + " · " + user.optString("username") + " · "
                    + (user.optBoolean("admin") ? "业务管理员" : "普通员工") + " · "
                    + (user.optBoolean("active") ? "启用" : "停用"));
            // Action buttons appear only on rows that target accepts. Transfer and delete are
            // offered only for deactivated accounts.
            if (BusinessAccountActions.target(a, user)) {
                a.button(a.content, "修改姓名 · " + user.optString("username"),
                        () -> BusinessAccountActions.rename(a, user));
                a.button(a.content, "重置临时密码 · " + user.optString("username"),
                        () -> BusinessAccountActions.reset(a, user));
                a.button(a.content, (user.optBoolean("active") ? "停用" : "启用")
                        + "账号 · " + user.optString("username"),
                        () -> BusinessAccountActions.toggle(a, user));
                if (!user.optBoolean("active")) {
                    a.button(a.content, "移交责任 · " + user.optString("username"),
                            () -> BusinessAccountTransfer.request(a, user, r));
                    a.button(a.content, "删除停用账号 · " + user.optString("username"),
                            () -> BusinessAccountTransfer.remove(a, user));
                }
            }
        }
        if (a.project != null) a.button(a.content, "当前项目与成员管理",
                () -> MobileFullBusiness.showProjectAdmin(a));
        a.button(a.content, "刷新账号列表", () -> show(a));
        a.button(a.content, "返回工作台", a::welcome);
    }

    static boolean same(MainActivity a, String actor, String origin) {
        // A null profile also fails this check, which covers a connection torn down mid-operation.
        return allowed(a) && actor.equals(a.signedInUser.optString("id"))
                && a.api.profile != null && origin.equals(a.api.profile.optString("origin"));
    }

    static void create(MainActivity a) {
        if (!allowed(a)) { a.message("账号管理需要业务管理员身份。"); return; }
        String actor = a.signedInUser.optString("id"), origin = a.api.profile.optString("origin");
        Ui.Dlg d = new Ui.Dlg(a, "创建普通员工账号");
        d.muted("填写登录名、姓名和单位。临时密码由主机生成，仅在创建成功后显示，"
                + "请私下交给本人；首次登录须修改。");
        EditText u = Ui.input(a, "登录名（小写字母、数字、点、下划线或短横线）", false),
                n = Ui.input(a, "姓名", false), o = Ui.input(a, "单位", false);
        // Turning off view state saving keeps the typed login, name and unit out of restored
        // instance state.
        u.setSaveEnabled(false); n.setSaveEnabled(false); o.setSaveEnabled(false);
        // One-element arrays let the lambdas change these flags. sending blocks double taps.
        // uncertain blocks any resend once the outcome is unknown.
        d.add(u); d.add(n); d.add(o); boolean[] sending = new boolean[1],
                uncertain = new boolean[1]; d.cancel("取消");
        d.confirm("确认创建账号", () -> {
            if (sending[0] || uncertain[0] || a.busy) return;
            if (!same(a, actor, origin)) {
                d.error("账号或连接已变化，请重新打开管理页面。");
                return; }
            String username = u.getText().toString().trim(), name = n.getText().toString().trim(),
                    org = o.getText().toString().trim();
            if (!BusinessAccountPolicy.validUsername(username)) {
                d.error("登录名须为 3–64 位小写字母、数字、点、"
                        + "下划线或短横线，并与拟创建的 VPN 用户名一致。");
                return; }
            if (name.isEmpty() || org.isEmpty()) {
                d.error("请填写姓名和单位。"); return; }
            // The dialog cannot be cancelled or resubmitted while the request is in flight.
            sending[0] = true; d.dialog.setCancelable(false);
            d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            d.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            // This is checked again on the worker thread. LocalWriteRefusal marks the request as
            // never sent, which the catch treats as safe to retry.
            a.run(() -> { try { if (!same(a, actor, origin))
                        throw new Transport.LocalWriteRefusal("账号或连接已变化，本次未发送。");
                    JSONObject r = (JSONObject) a.api.call("/api/admin", new JSONObject()
                            .put("action", "user.create")
                            .put("username", username).put("name", name).put("unit", org));
                    JSONObject user = r.optJSONObject("user");
                    String temporary = r.optString("temporaryPassword");
                    // A response that fails the policy check is raised with status 0 and outcome
                    // unknown, so the request stays blocked from resending.
                    if (user == null || !BusinessAccountPolicy.acknowledges(username,
                            user.optString("username"), user.optString("id"), temporary))
                        throw new Transport.ApiFailure(0,
                                "创建结果缺少有效确认，请先核对账号列表，不要重复创建。", true);
                    // The account may exist but cannot be shown to a different identity. The
                    // outcome is marked uncertain, and Confirm stays disabled while Cancel is
                    // re-enabled.
                    a.runOnUiThread(() -> { if (!same(a, actor, origin)) {
                                uncertain[0] = true; d.dialog.setCancelable(true);
                                d.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                d.error("账号或连接已变化，请由原管理员核对创建结果。");
                                return; }
                                d.dismiss();
                                AlertDialog b = new AlertDialog.Builder(a)
                                        .setTitle("账号已创建，请单独交给本人").setMessage("账号："
                                                + username + "\n临时密码：" + temporary
                                                + "\n\n首次登录必须修改；新账号尚未获项目权限。"
                                                + "不要发到群聊。")
                                        .setPositiveButton("已知晓",
                                                (dialog, ignored) -> show(a)).create();
                                b.getWindow().addFlags(
                                        android.view.WindowManager.LayoutParams.FLAG_SECURE);
                                b.show(); }); }
                    catch (Exception e) { boolean preSend = e instanceof Transport.LocalWriteRefusal
                            || (e instanceof Transport.ApiFailure
                            && ((Transport.ApiFailure) e).status >= 400
                            && ((Transport.ApiFailure) e).status < 500
                            && !((Transport.ApiFailure) e).outcomeUnknown);
                            uncertain[0] = !preSend;
                            a.runOnUiThread(() -> { sending[0] = false;
                                d.dialog.setCancelable(true);
                                d.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                d.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setEnabled(!uncertain[0]);
                                d.error(e.getMessage() + (uncertain[0] ? "\n结果待核对；"
                                        + "请查看账号列表及‘待核对操作’，不要重复提交。" : ""));
                            });
                        // A 401 is rethrown after the dialog is updated, so it leaves this task.
                        // All other errors stop here.
                        if (e instanceof Transport.ApiFailure
                                && ((Transport.ApiFailure) e).status == 401) throw e; }});
        }); d.show();
    }
}
