// Stands in for the business host's professional library: library.create, library.save and library.classify.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library {
    private Library() {}

    static void register() {
        Areas.command("library.create", Library::create);
        Areas.command("library.save", Library::save);
        Areas.command("library.classify", Library::classify);
    }

    // {name, discipline, domain, group, category, fields}: a new record owned by the caller, its content as V1.
    static Object create(Call call) throws Exception {
        writer(call);
        call.need("manager", "executor", "template_admin");
        JSONObject in = call.payload;
        String name = in.optString("name").trim();
        if (name.isEmpty()) throw new HostError(400, "请填写资料名称。");
        category(call, in);
        JSONObject record = new JSONObject().put("id", Call.newId()).put("name", name)
            .put("domain", in.optString("domain")).put("group", in.optString("group")).put("category", in.optString("category"))
            .put("discipline", in.optString("discipline", "通用")).put("creatorName", call.account.optString("name"))
            .put("created", Call.now()).put("creator", call.uid()).put("custodianId", "")
            .put("fields", fields(in)).put("files", new JSONArray()).put("versions", new JSONArray());
        version(call, record);
        call.history(record, "新增资料", "");
        call.rows("library").put(record);
        return record.getString("id");
    }

    // {id, fields}: the new content replaces the old one and is kept as the next version.
    static Object save(Call call) throws Exception {
        JSONObject record = editable(call);
        record.put("fields", fields(call.payload));
        version(call, record);
        call.history(record, "补充内容", "");
        return null;
    }

    // {id, domain, group, category}: moves the record within the existing tree; no category is made here.
    static Object classify(Call call) throws Exception {
        JSONObject record = editable(call);
        category(call, call.payload);
        String before = record.optString("domain") + " / " + record.optString("group") + " / " + record.optString("category");
        record.put("domain", call.payload.optString("domain")).put("group", call.payload.optString("group"))
            .put("category", call.payload.optString("category"));
        call.history(record, "调整分类", before + " → " + record.optString("domain") + " / "
            + record.optString("group") + " / " + record.optString("category"));
        return null;
    }

    static void writer(Call call) throws HostError {
        if (call.client()) throw new HostError(403, "甲方不能修改施工方原始记录");
    }

    // A manager, or the record's owner holding executor or template_admin.
    static JSONObject editable(Call call) throws Exception {
        writer(call);
        JSONObject record = call.find("library", call.payload.optString("id"));
        String owner = record.optString("custodianId").isEmpty() ? record.optString("creator") : record.optString("custodianId");
        if (!call.role("manager") && !(owner.equals(call.uid()) && call.role("executor", "template_admin"))) {
            throw new HostError(403, "没有此操作权限");
        }
        return record;
    }

    // The category must stand in catalogs.libraryTree as domain -> group -> [category].
    static void category(Call call, JSONObject in) throws Exception {
        JSONObject catalogs = call.project.optJSONObject("catalogs");
        JSONObject tree = catalogs == null ? null : catalogs.optJSONObject("libraryTree");
        JSONObject domain = tree == null ? null : tree.optJSONObject(in.optString("domain"));
        JSONArray group = domain == null ? null : domain.optJSONArray(in.optString("group"));
        if (!BusinessHost.has(group, in.optString("category"))) throw new HostError(403, "没有此操作权限");
    }

    static JSONObject fields(JSONObject in) throws Exception {
        JSONObject fields = in.optJSONObject("fields");
        return fields == null ? new JSONObject() : new JSONObject(fields.toString());
    }

    static void version(Call call, JSONObject record) throws Exception {
        JSONArray versions = record.optJSONArray("versions");
        if (versions == null) record.put("versions", versions = new JSONArray());
        versions.put(new JSONObject().put("n", versions.length() + 1).put("at", Call.now()).put("name", call.account.optString("name"))
            .put("fields", new JSONObject(record.getJSONObject("fields").toString()))
            .put("files", new JSONArray(record.optJSONArray("files") == null ? "[]" : record.getJSONArray("files").toString())));
    }
}
