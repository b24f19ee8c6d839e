// Stands in for the business host's templates and task documents: template.* and document.*.
package standin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Documents {
    static final String NOT_ALLOWED = "没有此操作权限";

    private Documents() {}

    static void register() {
        Areas.command("template.create", Documents::createTemplate);
        Areas.command("template.save", Documents::saveTemplate);
        Areas.command("template.publish", Documents::publish);
        Areas.command("template.disable", Documents::disable);
        Areas.command("document.create", Documents::createDocument);
        Areas.command("document.save", Documents::saveDocument);
        Areas.command("document.submit", Documents::submit);
        Areas.command("document.review", Documents::review);
        Areas.command("document.revise", Documents::revise);
    }

    // ---- templates (template_admin) ----

    // {name, purpose, discipline, fields}: an unpublished, inactive draft.
    static Object createTemplate(Call call) throws Exception {
        admin(call);
        JSONObject in = call.payload;
        if (in.optString("name").trim().isEmpty() || in.optString("purpose").trim().isEmpty()) throw new HostError(400, "模板名称和用途必填。");
        JSONObject template = new JSONObject().put("id", Call.newId()).put("name", in.optString("name").trim())
            .put("purpose", in.optString("purpose").trim()).put("discipline", in.optString("discipline", "通用"))
            .put("active", false).put("versions", new JSONArray())
            .put("draft", new JSONObject().put("fields", Library.fields(in)).put("files", new JSONArray()))
            .put("files", new JSONArray()).put("creator", call.uid()).put("custodianId", "");
        call.history(template, "新建草稿", "");
        call.rows("templates").put(template);
        return template.getString("id");
    }

    // {id, fields}: the next version's draft; published versions stay as they are.
    static Object saveTemplate(Call call) throws Exception {
        JSONObject template = template(call);
        draft(template).put("fields", Library.fields(call.payload));
        call.history(template, "编辑下一版草稿", "");
        return null;
    }

    // {id, note}: the draft becomes the next fixed version and the template is active.
    static Object publish(Call call) throws Exception {
        JSONObject template = template(call);
        JSONArray versions = template.getJSONArray("versions");
        JSONObject draft = draft(template);
        JSONArray files = new JSONArray(draft.optJSONArray("files") == null ? "[]" : draft.getJSONArray("files").toString());
        versions.put(new JSONObject().put("n", versions.length() + 1).put("at", Call.now()).put("name", call.account.optString("name"))
            .put("by", call.uid()).put("fields", new JSONObject(draft.optJSONObject("fields") == null ? "{}" : draft.getJSONObject("fields").toString()))
            .put("files", files));
        template.put("active", true).put("files", new JSONArray(files.toString()));
        call.history(template, "发布 V" + versions.length(), call.payload.optString("note"));
        return null;
    }

    // {id, note}: later copies can no longer use it; copies made already keep their content.
    static Object disable(Call call) throws Exception {
        JSONObject template = template(call);
        if (!template.optBoolean("active")) throw new HostError(403, NOT_ALLOWED);
        template.put("active", false);
        call.history(template, "停用模板", call.payload.optString("note"));
        return null;
    }

    static void admin(Call call) throws HostError {
        Library.writer(call);
        call.need("template_admin");
    }

    static JSONObject template(Call call) throws Exception {
        admin(call);
        JSONObject template = call.find("templates", call.payload.optString("id"));
        if (template.optJSONArray("versions") == null) template.put("versions", new JSONArray());
        return template;
    }

    static JSONObject draft(JSONObject template) throws Exception {
        if (template.optJSONObject("draft") == null) template.put("draft", new JSONObject().put("fields", new JSONObject()).put("files", new JSONArray()));
        return template.getJSONObject("draft");
    }

    // ---- task documents ----

    // {task, template, name, another}: an independent draft copied from the template's latest version, for a task the caller handles.
    static Object createDocument(Call call) throws Exception {
        Library.writer(call);
        JSONObject in = call.payload;
        JSONObject task = call.find("tasks", in.optString("task"));
        JSONObject template = call.find("templates", in.optString("template"));
        JSONArray versions = template.optJSONArray("versions");
        if (!handles(call, task) || "closed".equals(task.optString("status"))
                || !template.optBoolean("active") || versions == null || versions.length() == 0) {
            throw new HostError(403, NOT_ALLOWED);
        }
        // A second copy for the same task is made only when asked for.
        JSONArray documents = call.rows("documents");
        for (int i = 0; i < documents.length() && !in.optBoolean("another"); i++) {
            if (task.getString("id").equals(documents.getJSONObject(i).optString("task"))) throw new HostError(403, NOT_ALLOWED);
        }
        String name = in.optString("name").trim();
        if (name.isEmpty()) throw new HostError(400, "请填写资料名称。");
        JSONObject latest = versions.getJSONObject(versions.length() - 1);
        JSONObject document = new JSONObject().put("id", Call.newId()).put("name", name).put("status", "draft")
            .put("task", task.getString("id")).put("source", template.getString("id")).put("sourceVersion", versions.length())
            .put("fields", new JSONObject(latest.optJSONObject("fields") == null ? "{}" : latest.getJSONObject("fields").toString()))
            .put("files", new JSONArray(latest.optJSONArray("files") == null ? "[]" : latest.getJSONArray("files").toString()))
            .put("versions", new JSONArray()).put("creator", call.uid()).put("custodianId", "");
        call.history(document, "生成副本", template.optString("name") + " V" + versions.length());
        documents.put(document);
        return document.getString("id");
    }

    // {id, fields}
    static Object saveDocument(Call call) throws Exception {
        JSONObject document = editable(call);
        document.put("fields", Library.fields(call.payload));
        call.history(document, "保存填写", "");
        return null;
    }

    // {id}: the current content becomes the next fixed version, waiting for review.
    static Object submit(Call call) throws Exception {
        JSONObject document = editable(call);
        if (document.optJSONArray("versions") == null) document.put("versions", new JSONArray());
        JSONArray versions = document.getJSONArray("versions");
        versions.put(new JSONObject().put("n", versions.length() + 1).put("at", Call.now()).put("name", call.account.optString("name"))
            .put("by", call.uid()).put("fields", new JSONObject(document.optJSONObject("fields") == null ? "{}" : document.getJSONObject("fields").toString()))
            .put("files", new JSONArray(document.optJSONArray("files") == null ? "[]" : document.getJSONArray("files").toString())));
        document.put("status", "review");
        call.history(document, "提交审核", "V" + versions.length());
        return null;
    }

    // {id, pass, note}: by a manager or reviewer who neither owns the task nor submitted the version.
    static Object review(Call call) throws Exception {
        Library.writer(call);
        JSONObject document = call.find("documents", call.payload.optString("id"));
        JSONObject task = call.find("tasks", document.optString("task"));
        JSONArray versions = document.optJSONArray("versions");
        if (!call.role("manager", "reviewer") || !"review".equals(document.optString("status"))
                || "closed".equals(task.optString("status")) || versions == null || versions.length() == 0) {
            throw new HostError(403, NOT_ALLOWED);
        }
        if (call.uid().equals(task.optString("owner")) || call.uid().equals(versions.getJSONObject(versions.length() - 1).optString("by"))) {
            throw new HostError(403, "须由非当前执行人的内部复核人员办理");
        }
        boolean pass = call.payload.optBoolean("pass");
        document.put("status", pass ? "archived" : "returned");
        call.history(document, pass ? "审核通过" : "审核退回", call.payload.optString("note"));
        return null;
    }

    // {id, note}: an archived document goes back to draft; its fixed versions stay.
    static Object revise(Call call) throws Exception {
        Library.writer(call);
        JSONObject document = call.find("documents", call.payload.optString("id"));
        JSONObject task = call.find("tasks", document.optString("task"));
        if (!"archived".equals(document.optString("status")) || !List.of("pending", "working").contains(task.optString("status"))
                || !(handles(call, task) || call.role("manager"))) {
            throw new HostError(403, NOT_ALLOWED);
        }
        document.put("status", "draft");
        call.history(document, "发起修订", call.payload.optString("note"));
        return null;
    }

    // Draft or returned, on an open task the caller handles (or any for a manager).
    static JSONObject editable(Call call) throws Exception {
        Library.writer(call);
        JSONObject document = call.find("documents", call.payload.optString("id"));
        JSONObject task = call.find("tasks", document.optString("task"));
        if (!List.of("draft", "returned").contains(document.optString("status")) || "closed".equals(task.optString("status"))
                || !(handles(call, task) || call.role("manager"))) {
            throw new HostError(403, NOT_ALLOWED);
        }
        return document;
    }

    static boolean handles(Call call, JSONObject task) {
        return call.uid().equals(task.optString("owner")) && call.role("executor", "manager");
    }
}
