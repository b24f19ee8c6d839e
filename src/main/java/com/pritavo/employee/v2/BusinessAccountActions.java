/*
 * Gives a business admin three actions on another ordinary employee account: renaming it, issuing
 * a new temporary password, and enabling or disabling it. Each entry point checks target, then
 * captures the signed-in actor id and the server origin. It checks both again with
 * BusinessAccountManagement.same just before the write, so a login or server change after the
 * dialog opens stops the request. Writes go to the admin endpoint inside activity.run, and the
 * successful paths lead back to the account list.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;

import org.json.JSONObject;

final class BusinessAccountActions {
    /**
     * A user is a valid target only when management is allowed, the entry exists, it is not an
     * admin, and its id differs from the signed-in user's id.
     */
    static boolean target(MainActivity activity, JSONObject user) {
        return BusinessAccountManagement.allowed(activity) && user != null && !user.optBoolean("admin")
                && !user.optString("id").equals(activity.signedInUser.optString("id"));
    }

    static void rename(MainActivity activity, JSONObject user) {
        if (!target(activity, user)) { activity.message("请选择另一个普通员工账号。"); return; }
        // expected is the name shown when the dialog opens; it is sent as expectedName next to the
        // new name, so the request carries the value the admin saw.
        String actor = activity.signedInUser.optString("id"), origin = activity.api.profile.optString("origin"),
                expected = user.optString("name"), target = user.optString("id");
        BusinessInputDialog.openAdmin(activity, "修改人员姓名",
                "账号：" + user.optString("username") + "；原姓名：" + expected
                        + "。仅修改姓名，登录名、密码、任职、权限及历史作者不变。请输入新姓名。",
                "user.name", target, cur -> {
                    // The checks run again at submit time because the dialog may stay open while
                    // the session or server changes.
                    if (!target(activity, user) || !BusinessAccountManagement.same(activity, actor, origin))
                        throw new Exception("管理身份已变化，请重新打开。");
                    // Length is checked after trimming, so input of only spaces becomes empty and
                    // is rejected, and 81 characters left after trimming also fail.
                    String name = cur.trim();
                    if (name.isEmpty() || name.length() > 80)
                        throw new Exception("姓名须为 1–80 个字符。");
                    return new JSONObject().put("action", "user.name")
                            .put("id", target).put("expectedName", expected)
                            .put("name", name);
                }, () -> BusinessAccountManagement.show(activity));
    }

    static void reset(MainActivity activity, JSONObject user) {
        if (!target(activity, user)) { activity.message("请选择另一个普通员工账号。"); return; }
        String actor = activity.signedInUser.optString("id"), origin = activity.api.profile.optString("origin");
        new AlertDialog.Builder(activity).setTitle("重置业务临时密码")
                .setMessage("为“" + user.optString("username") + "”生成新临时密码，"
                        + "并退出该账号全部业务登录？\n个人 VPN 密码不改变。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认重置", (d, i) -> {
                    // A tap while another action is busy, or after the identity has changed, does
                    // nothing.
                    if (activity.busy || !target(activity, user)
                            || !BusinessAccountManagement.same(activity, actor, origin)) return;
                    activity.run(() -> { JSONObject result = (JSONObject) activity.api.call("/api/admin",
                                new JSONObject().put("action", "user.reset")
                                        .put("id", user.getString("id")));
                            // An ok flag without a password still counts as failure, because the
                            // password is shown only here and there would be nothing to hand over.
                            if (!result.optBoolean("ok")
                                    || result.optString("temporaryPassword").isEmpty())
                                throw new Exception("重置结果未能确认，"
                                        + "请先核对管理记录，不要重复提交。");
                            activity.runOnUiThread(() -> {
                                // The password is withheld if the admin or the server changed
                                // while the call was running.
                                if (!BusinessAccountManagement.same(activity, actor, origin)) return;
                                AlertDialog alert = new AlertDialog.Builder(activity)
                                        .setTitle("临时密码已重置，请单独交给本人").setMessage("账号："
                                                + user.optString("username") + "\n临时密码："
                                                + result.optString("temporaryPassword")
                                                + "\n\n首次登录必须修改，不要发到群聊。")
                                        .setPositiveButton("已知晓",
                                                (dialog, ignored) -> BusinessAccountManagement.show(activity))
                                        .create();
                                // FLAG_SECURE keeps the window that shows the temporary password
                                // out of screenshots and non-secure displays.
                                alert.getWindow().addFlags(
                                        android.view.WindowManager.LayoutParams.FLAG_SECURE);
                                alert.show();
                            }); });
                }).show();
    }

    static void toggle(MainActivity activity, JSONObject user) {
        if (!target(activity, user)) { activity.message("请选择另一个普通员工账号。"); return; }
        String actor = activity.signedInUser.optString("id"), origin = activity.api.profile.optString("origin");
        // active is the requested new state, the inverse of the current one: for an active user it
        // is false, so both the dialog and the request disable the account.
        boolean active = !user.optBoolean("active");
        new AlertDialog.Builder(activity)
                .setTitle(active ? "启用业务账号" : "停用业务账号")
                .setMessage((active ? "启用" : "停用") + "“" + user.optString("username")
                        + "”？\n停用会退出该账号全部业务登录；业务记录和个人 VPN 配置保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", (d, i) -> {
                    if (activity.busy || !target(activity, user)
                            || !BusinessAccountManagement.same(activity, actor, origin)) return;
                    activity.run(() -> { JSONObject result = (JSONObject) activity.api.call("/api/admin", new JSONObject()
                                .put("action", "user.active").put("id", user.getString("id"))
                                .put("active", active));
                            if (!result.optBoolean("ok"))
                                throw new Exception("状态结果未能确认，"
                                        + "请先核对，不要重复提交。");
                            // The list is reloaded only after a confirmed write, and a reload
                            // failure is reported on its own instead of rethrown, because the
                            // status change itself already succeeded.
                            try { JSONObject users = (JSONObject) activity.api.call("/api/admin", null);
                                activity.runOnUiThread(() -> BusinessAccountManagement
                                        .render(activity, users, actor, origin)); }
                            catch (Exception refresh) { activity.message("账号状态已保存，"
                                    + "但列表刷新未完成；不要重复提交，请手动刷新账号列表。"); } });
                }).show();
    }
}
