// Stands in for the business host's scoped authorization (/api/authorization/*): scopes, assignments, grants and one version counter.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Scopes {
    static final List<String> LEADS = List.of("manager", "project_lead");
    /** Each host's authorization state, read from scopes.json when the host first asks. */
    static final Map<BusinessHost, JSONObject> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private Scopes() {}

    static void register() {
        Areas.route("GET", "/api/authorization/assignments", Scopes::assignments);
        Areas.route("GET", "/api/authorization/permissions", Scopes::permissions);
        Areas.route("GET", "/api/authorization/limits", Scopes::limits);
        Areas.route("GET", "/api/authorization/managed-scopes", Scopes::managedScopes);
        Areas.route("GET", "/api/authorization/management", Scopes::management);
        Areas.route("POST", "/api/authorization/command", Scopes::command);
    }

    static JSONObject state(Call call) throws Exception {
        JSONObject state = STATES.get(call.host);
        if (state == null) {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "standin", "scopes.json")), StandardCharsets.UTF_8));
            STATES.put(call.host, state);
        }
        return state;
    }

    // ---- reading the state ----

    static List<JSONObject> list(JSONObject state, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = state.optJSONArray(key);
        for (int i = 0; rows != null && i < rows.length(); i++) out.add(rows.getJSONObject(i));
        return out;
    }

    static JSONObject find(JSONObject state, String key, String id) throws Exception {
        for (JSONObject row : list(state, key)) if (row.optString("id").equals(id)) return row;
        throw new HostError(404, "记录不存在");
    }

    static List<String> strings(JSONObject row, String key) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray values = row.optJSONArray(key);
        for (int i = 0; values != null && i < values.length(); i++) out.add(values.getString(i));
        return out;
    }

    /** The scope and its parents, the root first. */
    static List<JSONObject> path(JSONObject state, String scopeId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String id = scopeId; !id.isEmpty(); ) {
            JSONObject scope = find(state, "scopes", id);
            out.add(0, scope);
            id = scope.optString("parentId");
        }
        return out;
    }

    static List<String> pathIds(JSONObject state, String scopeId) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject scope : path(state, scopeId)) out.add(scope.getString("id"));
        return out;
    }

    static JSONArray names(List<JSONObject> rows) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) out.put(new JSONObject().put("name", row.optString("name")));
        return out;
    }

    static Object end(JSONObject row) throws Exception { return row.isNull("ends") ? JSONObject.NULL : row.get("ends"); }

    static boolean live(JSONObject row, long now) throws Exception {
        return !row.has("endedAt") && row.optLong("starts") <= now && (row.isNull("ends") || row.optLong("ends") > now);
    }

    /** A grant holds while it, its assignment and every grant above it hold. */
    static boolean valid(JSONObject state, JSONObject grant, long now) throws Exception {
        if (grant.has("revokedAt") || !live(grant, now) || !live(find(state, "assignments", grant.getString("assignmentId")), now)) return false;
        return grant.optString("parentId").isEmpty() || valid(state, find(state, "grants", grant.getString("parentId")), now);
    }

    /** The operations a grant gives now: its own, cut to what the grant above may pass on. */
    static List<String> validOperations(JSONObject state, JSONObject grant, long now) throws Exception {
        List<String> out = new ArrayList<>();
        if (!valid(state, grant, now)) return out;
        out.addAll(strings(grant, "operations"));
        if (!grant.optString("parentId").isEmpty()) out.retainAll(validDelegable(state, find(state, "grants", grant.getString("parentId")), now));
        return out;
    }

    static List<String> validDelegable(JSONObject state, JSONObject grant, long now) throws Exception {
        List<String> out = strings(grant, "delegable");
        out.retainAll(validOperations(state, grant, now));
        return out;
    }

    /** The earliest end along the grant, its assignment and the grants above it; null for none. */
    static Long effectiveEnd(JSONObject state, JSONObject grant) throws Exception {
        Long end = grant.isNull("ends") ? null : grant.getLong("ends");
        JSONObject assignment = find(state, "assignments", grant.getString("assignmentId"));
        if (!assignment.isNull("ends") && (end == null || assignment.getLong("ends") < end)) end = assignment.getLong("ends");
        if (grant.optString("parentId").isEmpty()) return end;
        Long above = effectiveEnd(state, find(state, "grants", grant.getString("parentId")));
        return above != null && (end == null || above < end) ? above : end;
    }

    /** The account's holding grants in this scope or the scopes above it. */
    static List<JSONObject> own(JSONObject state, String uid, String scopeId, long now) throws Exception {
        List<String> ids = pathIds(state, scopeId);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject grant : list(state, "grants")) {
            if (!ids.contains(grant.optString("scopeId")) || !valid(state, grant, now)) continue;
            if (find(state, "assignments", grant.getString("assignmentId")).optString("userId").equals(uid)) out.add(grant);
        }
        return out;
    }

    /** A lead (manager or project_lead) of this scope or of a scope above it. */
    static boolean manages(JSONObject state, String uid, String scopeId, long now) throws Exception {
        List<String> ids = pathIds(state, scopeId);
        for (JSONObject assignment : list(state, "assignments")) {
            if (assignment.optString("userId").equals(uid) && ids.contains(assignment.optString("scopeId")) && live(assignment, now)) {
                for (String role : strings(assignment, "roles")) if (LEADS.contains(role)) return true;
            }
        }
        return false;
    }

    static String userName(Call call, String id) {
        JSONObject user = call.host.user(id);
        return user == null ? "" : user.optString("name");
    }

    static JSONObject scopeOf(Call call) throws Exception {
        String id = call.query.getOrDefault("scope", "");
        return find(state(call), "scopes", id);
    }

    // ---- GET ----

    static Object assignments(Call call) throws Exception {
        JSONObject state = state(call);
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (JSONObject row : list(state, "assignments")) {
            if (!row.optString("userId").equals(call.uid())) continue;
            JSONObject scope = find(state, "scopes", row.getString("scopeId"));
            out.put(new JSONObject().put("id", row.getString("id"))
                .put("scope", new JSONObject().put("id", scope.getString("id")).put("name", scope.optString("name")))
                .put("scopePath", names(path(state, scope.getString("id")))).put("roles", row.getJSONArray("roles"))
                .put("activeNow", live(row, now)).put("starts", row.getLong("starts")).put("ends", end(row)));
        }
        return new JSONObject().put("assignments", out);
    }

    static Object permissions(Call call) throws Exception {
        JSONObject state = state(call);
        JSONObject scope = scopeOf(call);
        long now = System.currentTimeMillis();
        Map<String, JSONObject> rows = new java.util.LinkedHashMap<>();
        for (JSONObject grant : own(state, call.uid(), scope.getString("id"), now)) {
            // From the root grant down to this one: each parent goes in front of what is collected.
            List<JSONObject> links = new ArrayList<>();
            for (JSONObject link = grant; link != null; ) {
                JSONObject holder = find(state, "assignments", link.getString("assignmentId"));
                links.add(0, new JSONObject().put("person", userName(call, holder.optString("userId")))
                    .put("scopeName", find(state, "scopes", link.getString("scopeId")).optString("name")).put("grantId", link.getString("id")));
                link = link.optString("parentId").isEmpty() ? null : find(state, "grants", link.getString("parentId"));
            }
            JSONArray chain = new JSONArray(links);
            for (String operation : validOperations(state, grant, now)) {
                String key = grant.getString("resource") + "/" + operation;
                JSONObject row = rows.get(key);
                if (row == null) {
                    row = new JSONObject().put("resource", grant.getString("resource")).put("operation", operation)
                        .put("all", false).put("sources", new JSONArray());
                    rows.put(key, row);
                }
                if (!"own".equals(grant.optString("audience"))) row.put("all", true);
                row.getJSONArray("sources").put(new JSONObject().put("grantId", grant.getString("id")).put("chain", chain));
            }
        }
        return new JSONObject().put("scope", new JSONObject().put("id", scope.getString("id")).put("name", scope.optString("name")))
            .put("version", state.getLong("version")).put("permissions", new JSONArray(rows.values()));
    }

    static Object limits(Call call) throws Exception {
        JSONObject state = state(call);
        JSONObject scope = scopeOf(call);
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (JSONObject grant : own(state, call.uid(), scope.getString("id"), now)) {
            List<String> delegable = validDelegable(state, grant, now);
            if (delegable.isEmpty()) continue;
            Long end = effectiveEnd(state, grant);
            out.put(new JSONObject().put("resource", grant.getString("resource"))
                .put("operations", new JSONArray(validOperations(state, grant, now))).put("delegable", new JSONArray(delegable))
                .put("ends", end == null ? JSONObject.NULL : end).put("sourceGrantIds", new JSONArray().put(grant.getString("id"))));
        }
        return new JSONObject().put("scope", new JSONObject().put("id", scope.getString("id")).put("name", scope.optString("name")))
            .put("version", state.getLong("version")).put("limits", out);
    }

    static Object managedScopes(Call call) throws Exception {
        JSONObject state = state(call);
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (JSONObject scope : list(state, "scopes")) {
            if (!manages(state, call.uid(), scope.getString("id"), now)) continue;
            JSONObject project = call.host.project(scope.optString("projectId"));
            out.put(new JSONObject().put("id", scope.getString("id")).put("kind", scope.optString("kind"))
                .put("reserved", scope.optBoolean("reserved")).put("name", scope.optString("name"))
                .put("project", project == null ? JSONObject.NULL : new JSONObject().put("name", project.optString("name")))
                .put("path", names(path(state, scope.getString("id")))));
        }
        return new JSONObject().put("scopes", out);
    }

    static Object management(Call call) throws Exception {
        JSONObject state = state(call);
        JSONObject scope = scopeOf(call);
        String scopeId = scope.getString("id");
        long now = System.currentTimeMillis();
        if (!manages(state, call.uid(), scopeId, now)) throw new HostError(403, "没有此操作权限");
        JSONObject project = call.host.project(scope.optString("projectId"));
        JSONArray users = new JSONArray();
        for (JSONObject user : call.host.users) {
            if (user.optBoolean("active", true) && !user.optBoolean("admin")) users.put(new JSONObject().put("id", user.getString("id"))
                .put("name", user.optString("name")).put("username", user.optString("username")));
        }
        JSONArray assignments = new JSONArray();
        for (JSONObject row : list(state, "assignments")) {
            if (!row.optString("scopeId").equals(scopeId)) continue;
            JSONObject user = call.host.user(row.optString("userId"));
            JSONArray grants = new JSONArray();
            for (JSONObject grant : list(state, "grants")) {
                if (grant.optString("assignmentId").equals(row.getString("id"))) grants.put(grant(state, grant, now));
            }
            assignments.put(new JSONObject().put("id", row.getString("id"))
                .put("user", new JSONObject().put("name", user.optString("name")).put("username", user.optString("username")))
                .put("user_id", row.optString("userId")).put("roles", row.getJSONArray("roles")).put("activeNow", live(row, now))
                .put("starts", row.getLong("starts")).put("ends", end(row)).put("grants", grants));
        }
        JSONArray parents = new JSONArray();
        for (JSONObject grant : own(state, call.uid(), scopeId, now)) {
            if (validDelegable(state, grant, now).isEmpty()) continue;
            parents.put(new JSONObject().put("id", grant.getString("id")).put("resource", grant.getString("resource"))
                .put("scopeName", find(state, "scopes", grant.getString("scopeId")).optString("name"))
                .put("validOperations", new JSONArray(validOperations(state, grant, now)))
                .put("delegable", new JSONArray(validDelegable(state, grant, now))).put("starts", grant.getLong("starts"))
                .put("ends", effectiveEnd(state, grant) == null ? JSONObject.NULL : effectiveEnd(state, grant)));
        }
        return new JSONObject()
            .put("scope", new JSONObject().put("id", scopeId).put("name", scope.optString("name")).put("kind", scope.optString("kind")))
            .put("project", project == null ? JSONObject.NULL : new JSONObject().put("name", project.optString("name")))
            .put("scopePath", names(path(state, scopeId))).put("version", state.getLong("version")).put("actorId", call.uid())
            .put("users", users).put("authorizationCatalog", new JSONObject().put("roles", state.getJSONArray("roles")))
            .put("assignments", assignments).put("availableParents", parents);
    }

    static JSONObject grant(JSONObject state, JSONObject grant, long now) throws Exception {
        return new JSONObject().put("id", grant.getString("id")).put("active", valid(state, grant, now) ? 1 : 0)
            .put("resource", grant.getString("resource")).put("scopeName", find(state, "scopes", grant.getString("scopeId")).optString("name"))
            .put("operations", grant.getJSONArray("operations")).put("delegable", grant.getJSONArray("delegable"))
            .put("validOperations", new JSONArray(validOperations(state, grant, now))).put("audience", grant.optString("audience"))
            .put("starts", grant.getLong("starts")).put("ends", end(grant)).put("parentId", grant.optString("parentId"))
            .put("issuer", grant.optString("issuer"));
    }

    // ---- POST /command ----

    interface Action { JSONObject apply(Call call, JSONObject state, JSONObject payload, long now) throws Exception; }

    static final Map<String, Action> ACTIONS = Map.of(
        "scope.create", Scopes::createScope,
        "assignment.create", Scopes::createAssignment,
        "assignment.narrow", Scopes::narrowAssignment,
        "assignment.end", Scopes::endAssignment,
        "assignment.transfer", Scopes::transfer,
        "grant.create", Scopes::createGrant,
        "grant.narrow", Scopes::narrowGrant,
        "grant.revoke", Scopes::revokeGrant);

    // {action, expectedVersion, payload}: applied to a copy that replaces the state only when the whole action holds.
    static Object command(Call call) throws Exception {
        JSONObject state = state(call);
        Action action = ACTIONS.get(call.payload.optString("action"));
        if (action == null) throw new HostError(400, "主机不支持此操作：" + call.payload.optString("action"));
        if (call.payload.optLong("expectedVersion", -1) != state.getLong("version")) throw new HostError(409, BusinessHost.CONFLICT);
        JSONObject work = new JSONObject(state.toString());
        JSONObject payload = call.payload.optJSONObject("payload") == null ? new JSONObject() : call.payload.getJSONObject("payload");
        JSONObject reply = action.apply(call, work, payload, System.currentTimeMillis());
        work.put("version", work.getLong("version") + 1);
        STATES.put(call.host, work);
        return reply.put("ok", true).put("authorizationVersion", work.getLong("version"));
    }

    static void need(boolean condition, int status, String message) throws Exception {
        if (!condition) throw new HostError(status, message);
    }

    static void lead(Call call, JSONObject state, String scopeId, long now) throws Exception {
        need(manages(state, call.uid(), scopeId, now), 403, "没有此操作权限");
    }

    /** An optional new end: later than now; null when absent. */
    static Long ends(JSONObject payload, long now) throws Exception {
        if (!payload.has("ends") || payload.isNull("ends")) return null;
        need(payload.optLong("ends") > now, 400, "截止时间须晚于当前时间。");
        return payload.optLong("ends");
    }

    static String note(JSONObject payload, String message) throws Exception {
        String note = payload.optString("note").trim();
        need(!note.isEmpty() && note.length() <= 2000, 400, message);
        return note;
    }

    static JSONObject record(JSONObject row, Call call, String action, String note) throws Exception {
        if (row.optJSONArray("history") == null) row.put("history", new JSONArray());
        row.getJSONArray("history").put(new JSONObject().put("at", Call.now()).put("by", call.uid())
            .put("name", call.account.optString("name")).put("action", action).put("note", note));
        return row;
    }

    static JSONObject createScope(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject parent = find(state, "scopes", payload.optString("parentId"));
        lead(call, state, parent.getString("id"), now);
        need("subproject".equals(parent.optString("kind")) && "group".equals(payload.optString("kind")), 400, "只能在小项目下新增小组");
        String name = payload.optString("name").trim();
        need(!name.isEmpty() && name.length() <= 120, 400, "请填写小组名称，最多120字。");
        String id = Call.newId();
        state.getJSONArray("scopes").put(record(new JSONObject().put("id", id).put("kind", "group").put("name", name)
            .put("parentId", parent.getString("id")).put("projectId", parent.optString("projectId")).put("reserved", false), call, "新增小组", ""));
        return new JSONObject().put("id", id);
    }

    static JSONObject createAssignment(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject scope = find(state, "scopes", payload.optString("scopeId"));
        lead(call, state, scope.getString("id"), now);
        JSONObject user = call.host.user(payload.optString("userId"));
        need(user != null && user.optBoolean("active", true) && !user.optBoolean("admin"), 400, "请选择已有启用账号。");
        List<String> roles = strings(payload, "roles");
        need(!roles.isEmpty() && strings(state, "roles").containsAll(roles), 400, "请至少选择一项角色。");
        String id = Call.newId();
        Long end = ends(payload, now);
        state.getJSONArray("assignments").put(record(new JSONObject().put("id", id).put("userId", user.getString("id"))
            .put("scopeId", scope.getString("id")).put("roles", new JSONArray(roles)).put("starts", now)
            .put("ends", end == null ? JSONObject.NULL : end), call, "新增任职", ""));
        return new JSONObject().put("id", id);
    }

    // Only shortens: the new end is later than now and earlier than the present one.
    static JSONObject narrowAssignment(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject assignment = find(state, "assignments", payload.optString("id"));
        lead(call, state, assignment.getString("scopeId"), now);
        need(live(assignment, now), 400, "任职已结束，不能调整期限。");
        String note = note(payload, "请填写调整原因。");
        Long end = ends(payload, now);
        need(end != null, 400, "请填写新的截止时间。");
        need(assignment.isNull("ends") || end < assignment.getLong("ends"), 400, "只能缩短任职期限，不能延长。");
        record(assignment.put("ends", end), call, "调整期限", note);
        return new JSONObject().put("id", assignment.getString("id"));
    }

    static JSONObject endAssignment(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject assignment = find(state, "assignments", payload.optString("id"));
        lead(call, state, assignment.getString("scopeId"), now);
        need(live(assignment, now), 400, "任职已结束。");
        String note = note(payload, "请填写离任原因。");
        record(assignment.put("endedAt", now), call, "结束任职", note);
        return new JSONObject().put("id", assignment.getString("id"));
    }

    /** The operations and pass-on rights a new or narrowed grant may hold under this source. */
    static void within(List<String> operations, List<String> delegable, List<String> allowed) throws Exception {
        need(!operations.isEmpty() && new java.util.HashSet<>(operations).size() == operations.size(), 400, "请至少选择一项业务能力。");
        need(allowed.containsAll(operations), 403, "没有此操作权限");
        need(operations.containsAll(delegable), 400, "再授权不能超出业务能力。");
    }

    static JSONObject createGrant(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject assignment = find(state, "assignments", payload.optString("assignmentId"));
        String scopeId = payload.optString("scopeId");
        lead(call, state, scopeId, now);
        need(assignment.optString("scopeId").equals(scopeId) && live(assignment, now)
            && !assignment.optString("userId").equals(call.uid()), 400, "所选任职已失效或已变化，请关闭后重新读取，不能自动改到其他人。");
        JSONObject parent = null;
        for (JSONObject grant : own(state, call.uid(), scopeId, now)) if (grant.getString("id").equals(payload.optString("parentId"))) parent = grant;
        need(parent != null && parent.getString("resource").equals(payload.optString("resource")), 403, "没有此操作权限");
        List<String> operations = strings(payload, "operations");
        List<String> delegable = strings(payload, "delegable");
        within(operations, delegable, validDelegable(state, parent, now));
        Long end = ends(payload, now);
        // Left open, the grant still ends with its source or assignment (effectiveEnd).
        Long parentEnd = effectiveEnd(state, parent);
        need(end == null || parentEnd == null || end <= parentEnd, 400, "截止时间不能晚于上级来源。");
        String id = Call.newId();
        state.getJSONArray("grants").put(record(new JSONObject().put("id", id).put("assignmentId", assignment.getString("id"))
            .put("scopeId", scopeId).put("resource", parent.getString("resource")).put("parentId", parent.getString("id"))
            .put("operations", new JSONArray(operations)).put("delegable", new JSONArray(delegable))
            .put("audience", "own".equals(payload.optString("audience")) ? "own" : "all").put("starts", now)
            .put("ends", end == null ? JSONObject.NULL : end).put("issuer", call.uid()), call, "新增授权", ""));
        return new JSONObject().put("id", id);
    }

    // Only the issuer narrows: operations, pass-on rights and the end may only shrink.
    static JSONObject narrowGrant(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject grant = find(state, "grants", payload.optString("id"));
        need(grant.optString("issuer").equals(call.uid()) && valid(state, grant, now), 403, "没有此操作权限");
        List<String> operations = strings(payload, "operations");
        List<String> delegable = strings(payload, "delegable");
        need(!operations.isEmpty(), 400, "请保留至少一项业务能力。");
        need(strings(grant, "operations").containsAll(operations) && strings(grant, "delegable").containsAll(delegable), 403, "没有此操作权限");
        need(operations.containsAll(delegable), 400, "再授权不能超出业务能力。");
        String note = note(payload, "请填写收窄原因。");
        Long end = ends(payload, now);
        need(end == null || grant.isNull("ends") || end <= grant.getLong("ends"), 400, "收窄不能延长截止时间。");
        // Only own may follow all: a narrowing never widens the records the grant reaches.
        String audience = "own".equals(grant.optString("audience")) || "own".equals(payload.optString("audience")) ? "own" : "all";
        grant.put("operations", new JSONArray(operations)).put("delegable", new JSONArray(delegable)).put("audience", audience);
        if (end != null) grant.put("ends", end);
        record(grant, call, "收窄授权", note);
        return new JSONObject().put("id", grant.getString("id"));
    }

    static JSONObject revokeGrant(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject grant = find(state, "grants", payload.optString("id"));
        need(!grant.has("revokedAt") && (grant.optString("issuer").equals(call.uid()) || manages(state, call.uid(), grant.getString("scopeId"), now)),
            403, "没有此操作权限");
        String note = note(payload, "请填写撤回原因。");
        record(grant.put("revokedAt", now), call, "撤回授权", note);
        return new JSONObject().put("id", grant.getString("id"));
    }

    /**
     * {assignmentId, userId, note, retainGrantIds, grants[{sourceGrantId, parentId, operations, delegable}]}: the new lead
     * gets the same roles and end; each active grant is kept with the former lead or moved (the old one revoked).
     */
    static JSONObject transfer(Call call, JSONObject state, JSONObject payload, long now) throws Exception {
        JSONObject source = find(state, "assignments", payload.optString("assignmentId"));
        String scopeId = source.getString("scopeId");
        lead(call, state, scopeId, now);
        List<String> roles = strings(source, "roles");
        need(live(source, now) && (roles.contains("manager") || roles.contains("project_lead")), 400, "原负责人任职已变化，请重新核对。");
        JSONObject user = call.host.user(payload.optString("userId"));
        need(user != null && user.optBoolean("active", true) && !user.optString("id").equals(source.optString("userId")), 400, "请选择另一名已有启用账号。");
        String note = note(payload, "请填写转交原因，最多2000字。");
        List<String> retain = strings(payload, "retainGrantIds");
        List<JSONObject> moves = list(payload, "grants");
        List<String> handled = new ArrayList<>(retain);
        for (JSONObject move : moves) handled.add(move.optString("sourceGrantId"));
        List<String> active = new ArrayList<>();
        for (JSONObject grant : list(state, "grants")) {
            if (grant.optString("assignmentId").equals(source.getString("id")) && valid(state, grant, now)) active.add(grant.getString("id"));
        }
        need(handled.size() == active.size() && new java.util.HashSet<>(handled).equals(new java.util.HashSet<>(active)), 400, "每条授权须分别明确处理。");
        String id = Call.newId();
        List<JSONObject> added = new ArrayList<>();
        for (JSONObject move : moves) {
            JSONObject old = find(state, "grants", move.optString("sourceGrantId"));
            JSONObject parent = null;
            for (JSONObject grant : own(state, call.uid(), scopeId, now)) if (grant.getString("id").equals(move.optString("parentId"))) parent = grant;
            need(parent != null && parent.getString("resource").equals(old.getString("resource")), 403, "没有此操作权限");
            List<String> operations = strings(move, "operations");
            List<String> delegable = strings(move, "delegable");
            List<String> allowed = validDelegable(state, parent, now);
            allowed.retainAll(validOperations(state, old, now));
            within(operations, delegable, allowed);
            need(strings(old, "delegable").containsAll(delegable), 403, "没有此操作权限");
            Long parentEnd = effectiveEnd(state, parent);
            need(parentEnd == null || (!old.isNull("ends") && old.getLong("ends") <= parentEnd), 400,
                "所选上级来源早于沿用的原授权截止，请先调整授权期限或选择其他有效来源。");
            added.add(record(new JSONObject().put("id", Call.newId()).put("assignmentId", id).put("scopeId", scopeId)
                .put("resource", old.getString("resource")).put("parentId", parent.getString("id"))
                .put("operations", new JSONArray(operations)).put("delegable", new JSONArray(delegable))
                .put("audience", old.optString("audience")).put("starts", now).put("ends", end(old)).put("issuer", call.uid()), call, "转交授权", note));
            record(old.put("revokedAt", now), call, "转交后撤回", note);
        }
        // The new lead takes the lead roles; the former lead keeps the others and the retained grants, with neither the assignment ends.
        List<String> leads = new ArrayList<>(roles);
        leads.retainAll(LEADS);
        roles.removeAll(LEADS);
        if (roles.isEmpty() && retain.isEmpty()) source.put("endedAt", now);
        else source.put("roles", new JSONArray(roles.isEmpty() ? List.of("group_member") : roles));
        record(source, call, "负责人转交", note);
        JSONObject fresh = record(new JSONObject().put("id", id).put("userId", user.getString("id")).put("scopeId", scopeId)
            .put("roles", new JSONArray(leads)).put("starts", now).put("ends", end(source)), call, "负责人转交", note);
        state.getJSONArray("assignments").put(fresh);
        for (JSONObject grant : added) state.getJSONArray("grants").put(grant);
        return new JSONObject().put("sourceAssignmentId", source.getString("id")).put("scopeId", scopeId).put("newAssignmentId", id);
    }
}
