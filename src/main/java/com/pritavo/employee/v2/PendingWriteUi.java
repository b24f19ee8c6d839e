/*
 * Lets the signed-in user list this device's pending-review markers and clear one after confirming
 * the outcome. The server origin and user id are captured first and rechecked through same at each
 * later step, so a change of account or server in between discards that step. A busy activity
 * blocks both opening the list and confirming.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Lists and resolves this device's pending-review markers for the signed-in account. */
final class PendingWriteUi {
    static void show(MainActivity activity) {
        if (activity.busy) { activity.message("当前仍在等待主机结果，不能解除待核对记录。"); return; }
        if (activity.signedInUser == null || activity.api.profile == null) { activity.message("请先正常登录原业务账号。"); return; }
        String server = activity.api.profile.optString("origin"); String user = activity.signedInUser.optString("id");
        // Entries are fetched inside activity.run and the dialog is built back on the UI thread.
        activity.run(() -> { List<PendingWriteJournal.Entry> rows = activity.api.pendingEntries(); activity.runOnUiThread(() -> {
            if (!same(activity, server, user)) return;
            if (rows.isEmpty()) { activity.message("当前业务账号没有本机待核对标记。"); return; }
            String[] labels = new String[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                PendingWriteJournal.Entry e = rows.get(i);
                String name = e.project;
                // The raw project id is replaced by a name only when it matches the currently open
                // project.
                if (activity.project != null && name.equals(activity.project.optString("id"))) name = activity.project.optString("name");
                // at is epoch milliseconds, formatted in the device's default time zone; an empty
                // project gets the account/admin label.
                labels[i] = action(e.action) + " · " + (name.isEmpty() ? "账号/管理操作" : name) + "\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(e.at));
            }
            new AlertDialog.Builder(activity).setTitle("本机待核对操作").setItems(labels, (d, i) -> review(activity, rows.get(i), server, user)).setNegativeButton("关闭", null).show();
        }); });
    }
    private static boolean same(MainActivity activity, String server, String user) { return activity.signedInUser != null && user.equals(activity.signedInUser.optString("id")) && activity.api.profile != null && server.equals(activity.api.profile.optString("origin")); }
    /**
     * Unknown codes still show, with the raw code inside the generic label.
     */
    private static String action(String code) {
        if ("user.reset".equals(code)) return "重置业务临时密码";
        if ("user.active".equals(code)) return "变更业务账号状态";
        if ("user.create".equals(code)) return "创建业务账号";
        if ("record.delete".equals(code)) return "删除记录";
        if ("record.restore".equals(code)) return "恢复记录";
        if ("file.upload".equals(code)) return "上传附件";
        if ("credential.password".equals(code)) return "修改业务密码";
        return "业务操作（" + code + "）";
    }
    private static void review(MainActivity activity, PendingWriteJournal.Entry entry, String server, String user) {
        if (activity.busy || !same(activity, server, user)) return;
        new AlertDialog.Builder(activity).setTitle("先核对原记录和操作历史").setMessage("操作：" + action(entry.action) + "\n项目编号：" + (entry.project.isEmpty() ? "账号/管理操作" : entry.project) + "\n操作编号：" + entry.requestId + "\n\n请先回原业务页面核对正式记录和历史。普通刷新、重新登录和项目版本变化都不证明上一笔未执行。\n\n标记仅保存范围与编号，不保存本次填写或密码。解除不会撤销主机操作，也不会自动再次发送。仍不能确认时请取消。")
        .setNegativeButton("取消", null)
        .setPositiveButton("本人已核对结果", (d, w) -> { if (activity.busy || !same(activity, server, user)) return; activity.run(() -> {
            // Rechecked inside run because the account can change after the tap; throwing here
            // leaves the marker in place.
            if (!same(activity, server, user)) throw new Exception("账号或服务已变化，待核对标记仍保留。");
            boolean resumed = activity.api.reviewPending(entry.requestId, true);
            // The message is chosen by the boolean reviewPending returns.
            activity.message(resumed ? "已同步处理同一编号的编辑状态和本机标记，没有自动重发。" : "已记录本人核对并结束此标记；没有恢复旧填写，也没有自动重发。");
        }); }).show();
    }
}
