// Stands in for the business host's client (甲方) coordination: fixed submissions, the client's decisions and transfers.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Client {
    /** One submission type: checks its source and fills the new submission; may react to the decision. */
    interface Type {
        void submit(Call call, JSONObject submission) throws Exception;
        default void decided(Call call, JSONObject submission, boolean pass) throws Exception {}
    }

    /** Types by client.submit's "type"; another area adds its own with Client.types.put. */
    static final Map<String, Type> types = new ConcurrentHashMap<>();

    private Client() {}

    static void register() {
        Areas.command("client.submit", Client::submit);
        Areas.command("client.decide", Client::decide);
        Areas.command("client.transfer", Client::transfer);
        types.put("diary", Client::diary);
        // A client account reads only the submissions it handles or may view.
        Areas.view((call, reply) -> {
            JSONObject data = reply.optJSONObject("data");
            if (!call.client() || data == null || data.optJSONArray("submissions") == null) return;
            JSONArray shown = new JSONArray(), all = data.getJSONArray("submissions");
            for (int i = 0; i < all.length(); i++) if (visible(call, all.getJSONObject(i))) shown.put(all.get(i));
            data.put("submissions", shown);
        });
    }

    static boolean visible(Call call, JSONObject submission) {
        return !call.client() || call.uid().equals(submission.optString("handler"))
            || BusinessHost.has(submission.optJSONArray("viewers"), call.uid());
    }

    /** The project member with this id holding one of the roles, else null. */
    static JSONObject member(Call call, String id, String... roles) {
        JSONObject member = BusinessHost.member(call.project, id);
        for (String role : roles) if (member != null && BusinessHost.has(member.optJSONArray("roles"), role)) return member;
        return null;
    }

    // {type, source, handler, viewers[], note, ...}: a pending submission addressed to a client handler.
    static Object submit(Call call) throws Exception {
        if (call.client()) throw new HostError(403, "甲方不能修改施工方原始记录");
        call.need("manager", "reviewer");
        Type type = types.get(call.payload.optString("type"));
        if (type == null) throw new HostError(400, "主机不支持此提交类型：" + call.payload.optString("type"));
        String handler = call.payload.optString("handler"), note = call.payload.optString("note").trim();
        if (member(call, handler, "client_accept") == null) throw new HostError(400, "没有获授权的甲方验收办理人，请先由业务管理员配置原角色。");
        if (note.isEmpty()) throw new HostError(400, "请填写提交说明。");
        JSONArray viewers = new JSONArray().put(handler), asked = call.payload.optJSONArray("viewers");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String id = asked.optString(i);
            if (member(call, id, "client_view", "client_review", "client_accept") == null) throw new HostError(400, "查看人须是获授权的甲方成员。");
            if (!BusinessHost.has(viewers, id)) viewers.put(id);
        }
        JSONObject submission = new JSONObject().put("id", Call.newId()).put("type", call.payload.getString("type"))
            .put("source", call.payload.optString("source")).put("status", "pending").put("created", Call.now())
            .put("handler", handler).put("viewers", viewers).put("note", note)
            .put("creator", call.uid()).put("creatorName", call.account.optString("name"));
        type.submit(call, submission);
        call.history(submission, "提交甲方", note);
        call.rows("submissions").put(submission);
        return submission.getString("id");
    }

    // The pending submission this client handler may act on.
    static JSONObject handled(Call call) throws Exception {
        JSONObject submission = call.find("submissions", call.payload.optString("id"));
        if (!call.role("client_accept") || !call.uid().equals(submission.optString("handler"))) throw new HostError(403, "没有此操作权限");
        if (!"pending".equals(submission.optString("status"))) throw new HostError(400, "该提交已办理，请刷新核对。");
        return submission;
    }

    // {id, pass, note}: confirmed, or returned with a reason.
    static Object decide(Call call) throws Exception {
        JSONObject submission = handled(call);
        boolean pass = call.payload.optBoolean("pass");
        String note = call.payload.optString("note").trim();
        if (!pass && note.isEmpty()) throw new HostError(400, "请填写退回原因。");
        submission.put("status", pass ? "confirmed" : "returned").put("decidedBy", call.uid()).put("decidedAt", Call.now());
        call.history(submission, pass ? "甲方确认" : "甲方退回", note);
        types.getOrDefault(submission.optString("type"), (c, s) -> { }).decided(call, submission, pass);
        return submission.getString("id");
    }

    // {id, handler, note}: another client handler takes it over; the former one keeps reading it.
    static Object transfer(Call call) throws Exception {
        JSONObject submission = handled(call);
        String handler = call.payload.optString("handler"), note = call.payload.optString("note").trim();
        JSONObject next = member(call, handler, "client_accept");
        if (next == null || handler.equals(call.uid())) throw new HostError(400, "转接对象须是其他获授权的甲方办理人。");
        if (note.isEmpty()) throw new HostError(400, "请填写转接说明。");
        submission.put("handler", handler);
        if (!BusinessHost.has(submission.optJSONArray("viewers"), handler)) submission.getJSONArray("viewers").put(handler);
        JSONObject user = call.host.user(handler);
        call.history(submission, "转接甲方办理人：" + (user == null ? handler : user.optString("name")), note);
        return submission.getString("id");
    }

    // A diary: its current content is fixed as the snapshot at its version number.
    static void diary(Call call, JSONObject submission) throws Exception {
        JSONObject diary = call.find("diaries", submission.getString("source"));
        submission.put("version", diary.optInt("version", 1)).put("snapshot", new JSONObject()
            .put("fields", new JSONObject(diary.optJSONObject("fields") == null ? "{}" : diary.getJSONObject("fields").toString()))
            .put("files", new JSONArray(diary.optJSONArray("files") == null ? "[]" : diary.getJSONArray("files").toString()))
            .put("discipline", diary.optString("discipline")).put("date", diary.optString("date")));
        call.history(diary, "提交甲方固定版本 V" + diary.optInt("version", 1), submission.optString("note"));
    }
}
