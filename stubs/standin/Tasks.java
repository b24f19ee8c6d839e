// Stands in for the business host's task area: the handling notes (task.comment) added to a task.
package standin;

import org.json.JSONObject;

final class Tasks {
    private Tasks() {}

    static void register() {
        Areas.command("task.comment", Tasks::comment);
    }

    // {id, note}: appends the note to the task's history; a closed task stays as it is.
    static Object comment(Call call) throws Exception {
        JSONObject task = call.find("tasks", call.payload.optString("id"));
        if (call.client()) throw new HostError(403, "甲方不能修改施工方原始记录");
        if (!call.role("manager", "reviewer") && !(call.role("executor") && call.uid().equals(task.optString("owner")))) {
            throw new HostError(403, "没有此操作权限");
        }
        if ("closed".equals(task.optString("status"))) throw new HostError(400, "已闭环事项不可修改");
        String note = call.payload.optString("note").trim();
        if (note.isEmpty() || note.codePointCount(0, note.length()) > 20000) {
            throw new HostError(400, "处理记录不能为空，且不得超过20000字");
        }
        call.history(task, "处理记录", note);
        return task.getString("id");
    }
}
