// Stands in for the business host's record deletion: record.delete / record.restore and GET /api/projects/{id}/deleted-records.
package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Deletion {
    private Deletion() {}

    /** Record kind -> its collection in project.data. */
    static final Map<String, String> COLLECTIONS = Map.of("document", "documents", "template", "templates",
        "material", "materials", "diary", "diaries", "person", "people", "acceptance", "acceptances",
        "task", "tasks", "library", "library");

    static void register() {
        Areas.command("record.delete", Deletion::delete);
        Areas.command("record.restore", Deletion::restore);
        Areas.route("GET", "^/api/projects/([a-f0-9]{32})/deleted-records$", Deletion::list);
        // The deleted store is the host's own; the project document the app reads leaves it out.
        Areas.view((call, reply) -> reply.remove("deleted"));
    }

    // {kind, id, confirm, note}: the record leaves its collection for the deleted store.
    static Object delete(Call call) throws Exception {
        String kind = call.payload.optString("kind");
        JSONObject record = call.find(collection(kind), call.payload.optString("id"));
        allowed(call, kind, record, true);
        if (!name(kind, record).equals(call.payload.optString("confirm"))) throw new HostError(400, "确认名称不符");
        String note = call.payload.optString("note").trim();
        if (note.isEmpty()) throw new HostError(400, "请填写删除原因");
        call.history(record, "删除记录", note);
        JSONArray rows = call.rows(collection(kind));
        for (int i = rows.length() - 1; i >= 0; i--) if (rows.getJSONObject(i) == record) rows.remove(i);
        store(call).put(new JSONObject().put("deletionId", Call.newId()).put("kind", kind).put("id", record.getString("id"))
            .put("name", name(kind, record)).put("deletedAt", Call.now()).put("actorName", call.account.optString("name"))
            .put("actor", call.uid()).put("reason", note).put("record", record));
        return record.getString("id");
    }

    // {kind, deletionId, note}: the record goes back to its collection, its history kept.
    static Object restore(Call call) throws Exception {
        String kind = call.payload.optString("kind");
        JSONArray store = store(call);
        for (int i = 0; i < store.length(); i++) {
            JSONObject deleted = store.getJSONObject(i);
            if (!deleted.optString("deletionId").equals(call.payload.optString("deletionId")) || !deleted.optString("kind").equals(kind)) continue;
            JSONObject record = deleted.getJSONObject("record");
            allowed(call, kind, record, true);
            String note = call.payload.optString("note").trim();
            if (note.isEmpty()) throw new HostError(400, "请填写恢复原因");
            call.history(record, "恢复记录", note);
            call.rows(collection(kind)).put(record);
            store.remove(i);
            return record.getString("id");
        }
        throw new HostError(404, "记录不存在");
    }

    // {projectId, revision, records[]}: the deletions this account may restore, oldest first.
    static Object list(Call call) throws Exception {
        JSONArray records = new JSONArray(), store = store(call);
        for (int i = 0; i < store.length(); i++) {
            JSONObject deleted = store.getJSONObject(i);
            if (!allowed(call, deleted.optString("kind"), deleted.getJSONObject("record"), false)) continue;
            JSONObject row = new JSONObject(deleted.toString());
            row.remove("record");
            records.put(row);
        }
        return new JSONObject().put("projectId", call.project.getString("id"))
            .put("revision", call.project.optInt("revision")).put("records", records);
    }

    static String collection(String kind) throws HostError {
        String key = COLLECTIONS.get(kind);
        if (key == null) throw new HostError(400, "主机不支持此记录类型：" + kind);
        return key;
    }

    static JSONArray store(Call call) throws Exception {
        if (call.project.optJSONArray("deleted") == null) call.project.put("deleted", new JSONArray());
        return call.project.getJSONArray("deleted");
    }

    // The name the app asks the user to type: name, else title, else a diary's discipline and date, else the id.
    static String name(String kind, JSONObject record) {
        String name = record.optString("name");
        if (name.isEmpty()) name = record.optString("title");
        if (name.isEmpty() && "diary".equals(kind)) name = record.optString("discipline") + "施工日志 " + record.optString("date");
        return name.isEmpty() ? record.optString("id") : name;
    }

    // Person, template and material each need their one role; other kinds a manager, or the owner holding executor or template_admin.
    static boolean allowed(Call call, String kind, JSONObject record, boolean refuse) throws Exception {
        boolean may;
        if (call.client()) {
            if (refuse) throw new HostError(403, "甲方不能修改施工方原始记录");
            return false;
        }
        String owner = record.optString("custodianId").isEmpty() ? record.optString("creator") : record.optString("custodianId");
        if ("person".equals(kind)) may = call.role("safety");
        else if ("template".equals(kind)) may = call.role("template_admin");
        else if ("material".equals(kind)) may = call.role("warehouse");
        else may = call.role("manager") || call.uid().equals(owner) && call.role("executor", "template_admin");
        may &= !call.project.optBoolean("maintenance") && !call.adminReadOnly;
        if (!may && refuse) throw new HostError(403, "没有此操作权限");
        return may;
    }
}
