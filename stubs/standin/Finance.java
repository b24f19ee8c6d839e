// Stands in for the business host's finance area: expense entries, their review and attachments, summary publication and the hierarchical finance reports.
package standin;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class Finance {
    static final String CLIENT = "甲方账号不能办理项目财务操作";

    private Finance() {}

    static void register() {
        Areas.command("finance.save", Finance::save);
        Areas.command("finance.submit", Finance::submit);
        Areas.command("finance.decide", Finance::decide);
        // Diaries owns file.remove and hands other kinds to file.remove.<kind>.
        Areas.command("file.remove.finance", Finance::removeFile);
        Areas.command("publication.publish", Finance::publish);
        Areas.route("GET", "^/api/finance-hierarchy$", Finance::index);
        Areas.route("GET", "^/api/finance-hierarchy/([a-f0-9]{32})$", Finance::report);
    }

    static JSONArray entries(Call call) throws Exception {
        if (call.data().optJSONObject("finance") == null) call.data().put("finance", new JSONObject());
        JSONObject finance = call.data().getJSONObject("finance");
        if (finance.optJSONArray("entries") == null) finance.put("entries", new JSONArray());
        return finance.getJSONArray("entries");
    }

    static JSONObject entry(Call call) throws Exception {
        JSONArray entries = entries(call);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).optString("id").equals(call.payload.optString("id"))) return entries.getJSONObject(i);
        }
        throw new HostError(404, "记录不存在");
    }

    /** The caller's own entry (custodian, else creator) in draft or returned status. */
    static JSONObject ownOpenEntry(Call call) throws Exception {
        if (call.client()) throw new HostError(403, CLIENT);
        call.need("finance_entry", "finance", "manager");
        JSONObject entry = entry(call);
        String owner = entry.optString("custodianId").isEmpty() ? entry.optString("creator") : entry.optString("custodianId");
        String status = entry.optString("status");
        if (!owner.equals(call.uid()) || !(status.equals("draft") || status.equals("returned"))) throw new HostError(403, "没有此操作权限");
        return entry;
    }

    // {kind, data{name, date, amount, party, ref, note, ...}}: a new draft entry of the caller.
    static Object save(Call call) throws Exception {
        if (call.client()) throw new HostError(403, CLIENT);
        call.need("finance_entry", "finance", "manager");
        JSONObject data = call.payload.optJSONObject("data");
        if (data == null || data.optString("name").trim().isEmpty()) throw new HostError(400, "请填写单据名称。");
        if (cents(data.optString("amount")) <= 0) throw new HostError(400, "金额必须大于零。");
        if (data.optString("note").trim().isEmpty()) throw new HostError(400, "请填写费用用途。");
        data.put("files", new JSONArray());
        JSONObject entry = new JSONObject().put("id", Call.newId()).put("kind", call.payload.optString("kind", "expense"))
            .put("status", "draft").put("creator", call.uid()).put("creatorName", call.account.optString("name"))
            .put("custodianId", "").put("created", Call.now()).put("draft", data);
        call.history(entry, "新建草稿", "");
        entries(call).put(entry);
        return entry.getString("id");
    }

    // {id}: my draft or returned entry goes to review.
    static Object submit(Call call) throws Exception {
        JSONObject entry = ownOpenEntry(call);
        entry.put("status", "review");
        call.history(entry, "提交复核", "");
        return entry.getString("id");
    }

    // {id, pass, note}: a reviewer other than the creator passes (approved) or returns it.
    static Object decide(Call call) throws Exception {
        if (call.client()) throw new HostError(403, CLIENT);
        if (!call.role("finance_review", "manager")) throw new HostError(403, "缺少财务复核授权");
        JSONObject entry = entry(call);
        if (call.uid().equals(entry.optString("creator"))) throw new HostError(403, "须由非当前执行人的内部复核人员办理");
        if (!"review".equals(entry.optString("status"))) throw new HostError(403, "没有此操作权限");
        boolean pass = call.payload.optBoolean("pass");
        String note = call.payload.optString("note").trim();
        entry.put("status", pass ? "approved" : "returned").put("reviewed", new JSONObject().put("by", call.uid())
            .put("name", call.account.optString("name")).put("at", Call.now()).put("pass", pass).put("note", note));
        call.history(entry, pass ? "复核通过" : "复核退回", note);
        return entry.getString("id");
    }

    // {kind:"finance", id, file, note}: drops the link from my open entry; the original stays.
    static Object removeFile(Call call) throws Exception {
        JSONObject entry = ownOpenEntry(call);
        String note = call.payload.optString("note").trim(), id = call.payload.optString("file");
        if (note.isEmpty()) throw new HostError(400, "请填写移除原因。");
        JSONObject draft = entry.optJSONObject("draft");
        JSONArray files = draft == null ? null : draft.optJSONArray("files"), kept = new JSONArray();
        for (int i = 0; files != null && i < files.length(); i++) if (!files.optString(i).equals(id)) kept.put(files.optString(i));
        if (files == null || kept.length() == files.length()) throw new HostError(404, "记录不存在");
        draft.put("files", kept);
        JSONObject file = Diaries.file(call.project, id);
        call.history(entry, "移除附件关联：" + (file == null ? id : file.optString("name")), note);
        return entry.getString("id");
    }

    // {report, recipients[], note}: the ledger report goes to the chosen finance_summary members (BusinessHost shapes their summary).
    static Object publish(Call call) throws Exception {
        if (call.client()) throw new HostError(403, CLIENT);
        if (!call.role("finance_publish")) throw new HostError(403, "缺少财务摘要发布授权");
        if (!call.role("allocation_view")) throw new HostError(403, "发布前须具有已确认核算结果查看授权");
        JSONObject ledger = call.data().optJSONObject("allocationLedger");
        JSONArray reports = ledger == null ? null : ledger.optJSONArray("reports");
        boolean found = false;
        for (int i = 0; reports != null && i < reports.length(); i++) found |= reports.getJSONObject(i).optString("id").equals(call.payload.optString("report"));
        if (!found) throw new HostError(404, "记录不存在");
        JSONArray recipients = call.payload.optJSONArray("recipients");
        if (recipients == null || recipients.length() == 0) throw new HostError(403, "接收人须是已启用且具有项目财务摘要查看授权的施工方成员");
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject member = BusinessHost.member(call.project, recipients.optString(i));
            JSONObject user = call.host.user(recipients.optString(i));
            JSONArray roles = member == null ? null : member.optJSONArray("roles");
            if (user == null || !user.optBoolean("active", true) || !BusinessHost.has(roles, "finance_summary")
                    || BusinessHost.join(roles).contains("client_")) {
                throw new HostError(403, "接收人须是已启用且具有项目财务摘要查看授权的施工方成员");
            }
        }
        if (call.project.optJSONArray("publications") == null) call.project.put("publications", new JSONArray());
        JSONObject publication = new JSONObject().put("id", Call.newId()).put("report", call.payload.getString("report"))
            .put("recipients", recipients).put("note", call.payload.optString("note").trim()).put("at", Call.now())
            .put("by", call.uid()).put("name", call.account.optString("name"));
        call.project.getJSONArray("publications").put(publication);
        return publication.getString("id");
    }

    /** Yuan text to cents; anything unreadable is 0. */
    static long cents(String amount) {
        try { return new BigDecimal(amount.trim()).movePointRight(2).longValue(); } catch (RuntimeException e) { return 0; }
    }

    // The hierarchy the account may see: the projects where it holds a finance role, with their disciplines and department.
    static JSONArray visible(Call call) throws Exception {
        JSONArray nodes = Admin.nodes(call.host), out = new JSONArray();
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject project = call.host.projects.get(nodes.getJSONObject(i).getString("id"));
            JSONObject member = project == null ? null : BusinessHost.member(project, call.uid());
            JSONArray roles = member == null ? null : member.optJSONArray("roles");
            boolean finance = false;
            for (String role : BusinessHost.FINANCE_ROLES) finance |= BusinessHost.has(roles, role);
            finance &= !BusinessHost.join(roles).contains("client_");
            // The project and each of its ancestors.
            for (JSONObject node = nodes.getJSONObject(i); finance && node != null; node = node(nodes, node.optString("parentId"))) {
                shown.add(node.getString("id"));
            }
        }
        for (int i = 0; i < nodes.length(); i++) if (shown.contains(nodes.getJSONObject(i).getString("id"))) out.put(nodes.getJSONObject(i));
        return out;
    }

    static JSONObject node(JSONArray nodes, String id) {
        for (int i = 0; i < nodes.length(); i++) if (nodes.optJSONObject(i).optString("id").equals(id)) return nodes.optJSONObject(i);
        return null;
    }

    // GET /api/finance-hierarchy: {nodes[{id, name, level}], setupComplete} (one department and three disciplines configured).
    static Object index(Call call) throws Exception {
        JSONArray all = Admin.nodes(call.host), nodes = new JSONArray(), shown = visible(call);
        int departments = 0, disciplines = 0;
        for (int i = 0; i < all.length(); i++) {
            departments += "department".equals(all.getJSONObject(i).optString("level")) ? 1 : 0;
            disciplines += "discipline".equals(all.getJSONObject(i).optString("level")) ? 1 : 0;
        }
        for (int i = 0; i < shown.length(); i++) {
            JSONObject node = shown.getJSONObject(i);
            nodes.put(new JSONObject().put("id", node.getString("id")).put("name", node.optString("name")).put("level", node.optString("level")));
        }
        return new JSONObject().put("nodes", nodes).put("setupComplete", departments == 1 && disciplines == 3);
    }

    // GET /api/finance-hierarchy/{id}: the node's own totals, those summed over its visible descendants, and one row per child.
    static Object report(Call call) throws Exception {
        JSONArray shown = visible(call);
        JSONObject node = node(shown, call.path.get(0));
        if (node == null) throw new HostError(404, "记录不存在");
        JSONObject direct = direct(call.host, node.getString("id"));
        JSONArray breakdown = new JSONArray();
        JSONObject inclusive = inclusive(call.host, shown, node.getString("id"), breakdown);
        return new JSONObject().put("id", node.getString("id")).put("name", node.optString("name")).put("level", node.optString("level"))
            .put("inclusive", inclusive).put("direct", new JSONObject().put("budget", direct.getLong("budget")).put("spending", direct.getLong("spending")))
            .put("breakdown", breakdown).put("asOf", Call.now());
    }

    static final String[] FIELDS = {"budget", "spending", "received", "paid", "receivable", "payable"};

    // Sums the node and its visible descendants; rows gets one {name, totals} per direct child when given.
    static JSONObject inclusive(BusinessHost host, JSONArray shown, String id, JSONArray rows) throws Exception {
        JSONObject sum = direct(host, id);
        for (int i = 0; i < shown.length(); i++) {
            JSONObject child = shown.getJSONObject(i);
            if (!child.optString("parentId").equals(id)) continue;
            JSONObject part = inclusive(host, shown, child.getString("id"), null);
            for (String field : FIELDS) sum.put(field, sum.getLong(field) + part.getLong(field));
            if (rows != null) rows.put(new JSONObject().put("name", child.optString("name")).put("totals", part));
        }
        return sum;
    }

    // A project's own figures: those of its latest ledger report, its spending plus the entries approved since (dated after the
    // report's end); receivable = budget not yet received, payable = spending not yet paid. Department and discipline nodes hold none.
    static JSONObject direct(BusinessHost host, String id) throws Exception {
        JSONObject out = new JSONObject();
        for (String field : FIELDS) out.put(field, 0L);
        JSONObject project = host.projects.get(id);
        JSONObject data = project == null ? null : project.optJSONObject("data");
        if (data == null) return out;
        JSONObject ledger = data.optJSONObject("allocationLedger");
        JSONArray reports = ledger == null ? null : ledger.optJSONArray("reports");
        JSONObject latest = reports == null || reports.length() == 0 ? null : reports.optJSONObject(reports.length() - 1);
        JSONObject totals = latest == null ? null : latest.optJSONObject("totals");
        String end = latest == null ? "" : latest.optString("end");
        long spending = totals == null ? 0 : totals.optLong("spending");
        JSONObject finance = data.optJSONObject("finance");
        JSONArray entries = finance == null ? null : finance.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            JSONObject draft = entry == null ? null : entry.optJSONObject("draft");
            if (draft != null && "approved".equals(entry.optString("status")) && draft.optString("date").compareTo(end) > 0) spending += cents(draft.optString("amount"));
        }
        long budget = totals == null ? 0 : totals.optLong("budget"), received = totals == null ? 0 : totals.optLong("received");
        long paid = totals == null ? 0 : totals.optLong("paid");
        return out.put("budget", budget).put("spending", spending).put("received", received).put("paid", paid)
            .put("receivable", Math.max(0, budget - received)).put("payable", Math.max(0, spending - paid));
    }
}
