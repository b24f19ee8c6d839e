// Stands in for the business host's internal acceptance requests: acceptance.* and their submission to the client (client.submit type "acceptance").
package standin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Acceptance {
    static final List<String> LEVELS = List.of("分项", "阶段", "项目");

    private Acceptance() {}

    static void register() {
        Areas.command("acceptance.create", Acceptance::create);
        Areas.command("acceptance.save", Acceptance::save);
        Areas.command("acceptance.submit", Acceptance::submit);
        Areas.command("acceptance.review", Acceptance::review);
        Client.types.put("acceptance", new Client.Type() {
            @Override public void submit(Call call, JSONObject submission) throws Exception { client(call, submission); }
            @Override public void decided(Call call, JSONObject submission, boolean pass) throws Exception { decision(call, submission, pass); }
        });
    }

    // {name, level, tasks[1..100 closed task ids], description}: a draft.
    static Object create(Call call) throws Exception {
        Library.writer(call);
        call.need("manager", "executor");
        String name = call.payload.optString("name").trim(), level = call.payload.optString("level");
        if (name.isEmpty()) throw new HostError(400, "请填写申请名称。");
        if (!LEVELS.contains(level)) throw new HostError(400, "验收层级无效");
        JSONArray asked = call.payload.optJSONArray("tasks"), tasks = new JSONArray();
        if (asked == null || asked.length() < 1 || asked.length() > 100) throw new HostError(400, "请关联1至100条已闭环事项。");
        for (int i = 0; i < asked.length(); i++) {
            JSONObject task = call.find("tasks", asked.optString(i));
            if (!"closed".equals(task.optString("status"))) throw new HostError(400, "只能关联已闭环事项。");
            if (!BusinessHost.has(tasks, task.getString("id"))) tasks.put(task.getString("id"));
        }
        String now = Call.now();
        JSONObject record = new JSONObject().put("id", Call.newId()).put("name", name).put("level", level).put("status", "draft")
            .put("description", call.payload.optString("description")).put("tasks", tasks).put("files", new JSONArray())
            .put("creator", call.uid()).put("creatorName", call.account.optString("name")).put("custodianId", "")
            .put("created", now).put("date", now.substring(0, 10));
        call.history(record, "新建申请", "");
        call.rows("acceptances").put(record);
        return record.getString("id");
    }

    // The applicant's own request while it is a draft or returned.
    static JSONObject own(Call call) throws Exception {
        Library.writer(call);
        JSONObject record = call.find("acceptances", call.payload.optString("id"));
        String owner = record.optString("custodianId").isEmpty() ? record.optString("creator") : record.optString("custodianId");
        if (!call.role("manager", "executor") || !owner.equals(call.uid())) throw new HostError(403, "没有此操作权限");
        if (!List.of("draft", "returned").contains(record.optString("status"))) throw new HostError(400, "当前状态不可修改，请刷新核对。");
        return record;
    }

    // {id, description}
    static Object save(Call call) throws Exception {
        JSONObject record = own(call);
        record.put("description", call.payload.optString("description"));
        call.history(record, "补充验收说明", "");
        return record.getString("id");
    }

    // {id}: draft / returned -> internal_review.
    static Object submit(Call call) throws Exception {
        JSONObject record = own(call);
        record.put("status", "internal_review");
        call.history(record, "提交内部复核", "");
        return record.getString("id");
    }

    // {id, pass, note}: internal_review -> client_ready / returned, by a reviewer who is not the applicant.
    static Object review(Call call) throws Exception {
        Library.writer(call);
        call.need("manager", "reviewer");
        JSONObject record = call.find("acceptances", call.payload.optString("id"));
        if (call.uid().equals(record.optString("creator")) || call.uid().equals(record.optString("custodianId"))) {
            throw new HostError(403, "须由非当前执行人的内部复核人员办理");
        }
        if (!"internal_review".equals(record.optString("status"))) throw new HostError(400, "当前状态不可复核，请刷新核对。");
        String note = call.payload.optString("note");
        if (note.trim().isEmpty()) throw new HostError(400, "请填写复核意见。");
        boolean pass = call.payload.optBoolean("pass");
        record.put("status", pass ? "client_ready" : "returned");
        call.history(record, pass ? "复核通过" : "复核退回", note);
        return record.getString("id");
    }

    // client.submit of a client_ready request: the chosen files, linked tasks and documents are fixed on the submission.
    static void client(Call call, JSONObject submission) throws Exception {
        JSONObject record = call.find("acceptances", submission.getString("source"));
        if (!"client_ready".equals(record.optString("status"))) throw new HostError(400, "验收申请须先通过内部复核。");
        JSONArray documents = new JSONArray(), asked = call.payload.optJSONArray("documents");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject document = call.find("documents", asked.optString(i));
            if (!BusinessHost.has(record.optJSONArray("tasks"), document.optString("task"))) throw new HostError(400, "只能提交关联事项的文档。");
            documents.put(document.getString("id"));
        }
        submission.put("name", record.optString("name")).put("level", record.optString("level"))
            .put("description", record.optString("description"))
            .put("files", chosen(call.payload.optJSONArray("files"), record.optJSONArray("files"), "只能提交本申请的附件。"))
            .put("relatedTasks", chosen(call.payload.optJSONArray("relatedTasks"), record.optJSONArray("tasks"), "只能提交本申请关联的事项。"))
            .put("documents", documents);
        record.put("status", "client_review").put("submission", submission.getString("id"));
        call.history(record, "提交甲方验收", submission.optString("note"));
    }

    // The asked ids, each one of the allowed.
    static JSONArray chosen(JSONArray asked, JSONArray allowed, String refusal) throws HostError {
        JSONArray out = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            if (!BusinessHost.has(allowed, asked.optString(i))) throw new HostError(400, refusal);
            out.put(asked.optString(i));
        }
        return out;
    }

    // The client's decision: client_review -> confirmed / returned.
    static void decision(Call call, JSONObject submission, boolean pass) throws Exception {
        JSONObject record = call.find("acceptances", submission.getString("source"));
        record.put("status", pass ? "confirmed" : "returned");
        call.history(record, pass ? "甲方确认" : "甲方退回", call.payload.optString("note").trim());
    }
}
