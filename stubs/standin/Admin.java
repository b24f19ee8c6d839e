// Stands in for the business host's administration: accounts, project navigation, subprojects, member roles and responsibility transfers.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Admin {
    static final String ADMIN_ONLY = "仅系统管理员可用";
    static final List<String> ROLES = List.of("manager", "executor", "reviewer", "template_admin", "safety", "warehouse",
        "finance", "finance_entry", "finance_review", "finance_publish", "finance_export", "finance_summary",
        "budgeter", "cashier", "allocation_view", "client_accept", "client_view");
    static JSONArray hierarchy;

    private Admin() {}

    static void register() {
        Areas.route("GET", "^/api/admin$", Admin::read);
        Areas.route("POST", "^/api/admin$", Admin::act);
        Areas.route("GET", "^/api/project-navigation$", Admin::navigation);
    }

    /** The fixed levels (项目部 and its disciplines) from the seed file, then every project under its discipline. */
    static JSONArray nodes(BusinessHost host) throws Exception {
        if (hierarchy == null) hierarchy = new JSONObject(new String(Files.readAllBytes(
            Paths.get("stubs", "standin", "seed.json")), StandardCharsets.UTF_8)).getJSONArray("hierarchy");
        JSONArray out = new JSONArray(hierarchy.toString());
        for (JSONObject project : host.projects.values()) {
            String parent = project.optString("parentId");
            JSONArray root = project.optJSONArray("folderRoot");
            for (int i = 0; parent.isEmpty() && i < hierarchy.length(); i++) {
                JSONObject node = hierarchy.getJSONObject(i);
                if ("discipline".equals(node.optString("level")) && root != null && node.optString("name").equals(root.optString(1)))
                    parent = node.getString("id");
            }
            out.put(new JSONObject().put("id", project.getString("id")).put("name", project.optString("name"))
                .put("level", project.optString("level", "project")).put("parentId", parent));
        }
        return out;
    }

    static Object navigation(Call call) throws Exception {
        JSONArray nodes = nodes(call.host);
        int departments = 0, disciplines = 0;
        for (int i = 0; i < nodes.length(); i++) {
            String level = nodes.getJSONObject(i).optString("level");
            departments += "department".equals(level) ? 1 : 0;
            disciplines += "discipline".equals(level) ? 1 : 0;
        }
        return new JSONObject().put("configured", departments == 1 && disciplines == 3).put("nodes", nodes);
    }

    static Object read(Call call) throws Exception {
        BusinessHost host = call.host;
        if (call.query.containsKey("transferInbox")) {
            JSONArray transfers = new JSONArray();
            for (JSONObject user : host.users) {
                JSONObject transfer = user.optJSONObject("transfer");
                if (transfer == null || !call.uid().equals(transfer.optString("target_id"))) continue;
                transfers.put(new JSONObject(transfer.toString()).put("source", new JSONObject()
                    .put("name", user.optString("name")).put("username", user.optString("username"))));
            }
            return new JSONObject().put("transfers", transfers);
        }
        admin(call);
        if (call.query.containsKey("accountPreview")) {
            JSONObject user = account(host, call.query.get("accountPreview"));
            JSONObject reply = new JSONObject().put("user", row(user))
                .put("plan", new JSONObject().put("digest", digest(plan(host, user))).put("items", plan(host, user)));
            JSONObject transfer = user.optJSONObject("transfer");
            if (transfer != null) reply.put("pendingTransfer", new JSONObject().put("id", transfer.getString("id"))
                .put("version", transfer.getInt("version")).put("target_id", transfer.getString("target_id")));
            return reply;
        }
        if (call.query.containsKey("deletePreview")) {
            JSONObject user = account(host, call.query.get("deletePreview"));
            JSONArray blockers = blockers(host, user);
            return new JSONObject().put("eligible", blockers.length() == 0).put("blockers", blockers)
                .put("expectedDigest", deleteDigest(host, user));
        }
        JSONArray users = new JSONArray(), projects = new JSONArray(), memberships = new JSONArray();
        for (JSONObject user : host.users) users.put(row(user));
        for (JSONObject project : host.projects.values()) {
            projects.put(new JSONObject().put("id", project.getString("id")).put("name", project.optString("name")));
            JSONArray members = project.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                memberships.put(new JSONObject().put("project_id", project.getString("id"))
                    .put("user_id", member.optString("id")).put("roles", member.optJSONArray("roles")));
            }
        }
        return new JSONObject().put("users", users).put("projects", projects)
            .put("roles", new JSONArray(ROLES)).put("memberships", memberships);
    }

    static Object act(Call call) throws Exception {
        JSONObject body = call.payload;
        String action = body.optString("action");
        if (action.equals("user.transfer.accept") || action.equals("user.transfer.decline")) return decide(call, body);
        admin(call);
        switch (action) {
            case "member.set": return memberSet(call.host, body);
            case "project.rename": {
                JSONObject project = project(call.host, body.optString("id"));
                if (!project.optString("name").equals(body.optString("expectedName"))) throw new HostError(409, BusinessHost.CONFLICT);
                String name = body.optString("name").trim();
                if (name.isEmpty()) throw new HostError(400, "请填写项目名称");
                project.put("name", name).put("revision", project.optInt("revision") + 1);
                return new JSONObject().put("ok", true).put("id", project.getString("id")).put("name", name);
            }
            case "project.delete-empty": {
                JSONObject project = project(call.host, body.optString("id"));
                if (!project.optString("name").equals(body.optString("expectedName"))) throw new HostError(409, BusinessHost.CONFLICT);
                if (!project.optString("name").equals(body.optString("confirm"))) throw new HostError(400, "确认名称与项目名称不同，未删除");
                if (!empty(project)) throw new HostError(400, "项目仍有记录或原件，不能删除");
                call.host.projects.remove(project.getString("id"));
                return new JSONObject().put("ok", true).put("deleted", true).put("id", project.getString("id"));
            }
            case "project.create-subproject": return createSubproject(call.host, body);
            case "user.create": return create(call.host, body);
            case "user.name": {
                JSONObject user = target(call, body.optString("id"));
                if (!user.optString("name").equals(body.optString("expectedName"))) throw new HostError(409, BusinessHost.CONFLICT);
                String name = body.optString("name").trim();
                if (name.isEmpty() || name.length() > 80) throw new HostError(400, "姓名须为 1–80 个字符");
                user.put("name", name);
                return new JSONObject().put("ok", true).put("user", row(user));
            }
            case "user.reset": {
                JSONObject user = target(call, body.optString("id"));
                String temporary = Call.newId();
                user.put("password", temporary).put("mustChangePassword", true);
                signOut(call.host, user);
                return new JSONObject().put("ok", true).put("temporaryPassword", temporary).put("user", row(user));
            }
            case "user.active": {
                JSONObject user = target(call, body.optString("id"));
                user.put("active", body.optBoolean("active"));
                if (!user.optBoolean("active")) signOut(call.host, user);
                return new JSONObject().put("ok", true).put("user", row(user));
            }
            case "user.transfer.request": return request(call, body);
            case "user.transfer.cancel": {
                JSONObject source = transferSource(call.host, body.optString("id"), body.optInt("expectedVersion", -1));
                source.remove("transfer");
                return new JSONObject().put("ok", true).put("id", body.optString("id"));
            }
            case "user.delete": {
                JSONObject user = target(call, body.optString("id"));
                if (!deleteDigest(call.host, user).equals(body.optString("expectedDigest"))) throw new HostError(409, BusinessHost.CONFLICT);
                if (blockers(call.host, user).length() > 0) throw new HostError(400, "账号仍有未移交责任，不能删除");
                if (!user.optString("username").equals(body.optString("confirm"))) throw new HostError(400, "确认登录名不一致，未删除");
                // The login goes; history rows keep the name they were written with.
                call.host.users.remove(user);
                signOut(call.host, user);
                for (JSONObject project : call.host.projects.values()) removeMember(project, user.getString("id"));
                return new JSONObject().put("ok", true).put("id", user.getString("id"));
            }
            default: throw new HostError(400, "主机不支持此操作：" + action);
        }
    }

    static void admin(Call call) throws HostError {
        if (!call.account.optBoolean("admin")) throw new HostError(403, ADMIN_ONLY);
    }

    static JSONObject row(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getString("id")).put("username", user.optString("username"))
            .put("name", user.optString("name")).put("unit", user.optString("unit"))
            .put("admin", user.optBoolean("admin")).put("active", user.optBoolean("active", true));
    }

    static JSONObject account(BusinessHost host, String id) throws HostError {
        JSONObject user = host.user(id);
        if (user == null) throw new HostError(404, "记录不存在");
        return user;
    }

    /** Another, non-admin account. */
    static JSONObject target(Call call, String id) throws HostError {
        JSONObject user = account(call.host, id);
        if (user.optBoolean("admin") || id.equals(call.uid())) throw new HostError(403, "没有此操作权限");
        return user;
    }

    static JSONObject project(BusinessHost host, String id) throws HostError {
        JSONObject project = host.projects.get(id);
        if (project == null) throw new HostError(404, "记录不存在");
        return project;
    }

    static void signOut(BusinessHost host, JSONObject user) {
        host.sessions.values().removeIf(session -> session.optString("user").equals(user.optString("id")));
    }

    static Object memberSet(BusinessHost host, JSONObject body) throws Exception {
        JSONObject project = project(host, body.optString("project"));
        JSONObject user = account(host, body.optString("user"));
        JSONArray roles = body.optJSONArray("roles");
        if (roles == null || roles.length() == 0) throw new HostError(400, "至少保留一个项目角色");
        boolean client = false, internal = false;
        for (int i = 0; i < roles.length(); i++) {
            if (!ROLES.contains(roles.optString(i))) throw new HostError(400, "未知角色：" + roles.optString(i));
            if (roles.optString(i).startsWith("client_")) client = true; else internal = true;
        }
        if (client && internal) throw new HostError(400, "甲方角色不可与施工方角色混选");
        JSONObject member = BusinessHost.member(project, user.getString("id"));
        JSONArray before = member == null ? new JSONArray() : member.optJSONArray("roles");
        if (!sorted(before).equals(sorted(body.optJSONArray("expectedRoles")))) throw new HostError(409, BusinessHost.CONFLICT);
        if (member == null) project.getJSONArray("members").put(member = new JSONObject().put("id", user.getString("id")));
        member.put("roles", roles);
        project.put("revision", project.optInt("revision") + 1);
        return new JSONObject().put("ok", true).put("project", project.getString("id"))
            .put("user", user.getString("id")).put("roles", roles);
    }

    static List<String> sorted(JSONArray values) {
        List<String> out = new ArrayList<>();
        for (int i = 0; values != null && i < values.length(); i++) out.add(values.optString(i));
        out.sort(null);
        return out;
    }

    static Object createSubproject(BusinessHost host, JSONObject body) throws Exception {
        JSONObject parent = null;
        JSONArray nodes = nodes(host);
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node.optString("id").equals(body.optString("parentId")) && "discipline".equals(node.optString("level"))) parent = node;
        }
        if (parent == null) throw new HostError(400, "所属专业大类无效");
        JSONObject lead = account(host, body.optString("leadUserId"));
        if (!lead.optBoolean("active", true)) throw new HostError(400, "负责人账号已停用");
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new HostError(400, "请填写小项目名称");
        JSONObject first = host.projects.values().iterator().next();
        JSONObject catalogs = new JSONObject().put("warehouseRecords", new JSONArray());
        if (first.optJSONObject("catalogs") != null && first.getJSONObject("catalogs").has("libraryTree"))
            catalogs.put("libraryTree", new JSONObject(first.getJSONObject("catalogs").getJSONObject("libraryTree").toString()));
        String id = Call.newId();
        host.projects.put(id, new JSONObject().put("id", id).put("name", name).put("revision", 1).put("maintenance", false)
            .put("level", "subproject").put("parentId", parent.getString("id"))
            .put("folderRoot", new JSONArray().put("项目部").put(parent.getString("name")).put(name))
            .put("authorization", new JSONObject().put("enabled", false))
            .put("members", new JSONArray().put(new JSONObject().put("id", lead.getString("id")).put("roles", new JSONArray().put("manager"))))
            .put("files", new JSONArray()).put("catalogs", catalogs).put("publications", new JSONArray()).put("data", new JSONObject()));
        return new JSONObject().put("ok", true).put("id", id).put("name", name)
            .put("parentId", parent.getString("id")).put("leadUserId", lead.getString("id"));
    }

    /** No originals and no records in any data list. */
    static boolean empty(JSONObject project) {
        JSONArray files = project.optJSONArray("files");
        if (files != null && files.length() > 0) return false;
        JSONObject data = project.optJSONObject("data");
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            Object value = data.opt(keys.next());
            if (value instanceof JSONArray && ((JSONArray) value).length() > 0) return false;
        }
        return true;
    }

    static Object create(BusinessHost host, JSONObject body) throws Exception {
        String username = body.optString("username");
        if (!username.matches("[a-z0-9._-]{3,64}")) throw new HostError(400, "登录名格式无效");
        for (JSONObject user : host.users) if (user.optString("username").equals(username)) throw new HostError(400, "登录名已存在");
        String name = body.optString("name").trim(), unit = body.optString("unit").trim();
        if (name.isEmpty() || unit.isEmpty()) throw new HostError(400, "请填写姓名和单位");
        String temporary = Call.newId();
        JSONObject user = new JSONObject().put("id", Call.newId()).put("username", username).put("password", temporary)
            .put("name", name).put("unit", unit).put("admin", false).put("active", true).put("mustChangePassword", true);
        host.users.add(user);
        return new JSONObject().put("ok", true).put("user", row(user)).put("temporaryPassword", temporary);
    }

    /** What the account is still answerable for: its project posts and the open records it owns. */
    static JSONArray plan(BusinessHost host, JSONObject user) throws Exception {
        String id = user.getString("id");
        JSONArray items = new JSONArray();
        for (JSONObject project : host.projects.values()) {
            JSONObject member = BusinessHost.member(project, id);
            if (member != null) items.put(project.optString("name") + " · 岗位 " + BusinessHost.join(member.optJSONArray("roles")));
            for (JSONObject record : owned(project, id)) items.put(project.optString("name") + " · " + record.optString("title", record.optString("name")));
        }
        return items;
    }

    static List<JSONObject> owned(JSONObject project, String id) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject data = project.optJSONObject("data");
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            JSONArray rows = data.optJSONArray(keys.next());
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || "closed".equals(row.optString("status"))) continue;
                String owner = row.optString("custodianId").isEmpty() ? row.optString("creator") : row.optString("custodianId");
                if (id.equals(owner) || id.equals(row.optString("owner"))) out.add(row);
            }
        }
        return out;
    }

    static String digest(JSONArray plan) throws Exception {
        return BusinessHost.hash(plan.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String deleteDigest(BusinessHost host, JSONObject user) throws Exception {
        return BusinessHost.hash((user.getString("id") + "\n" + user.optString("username") + "\n" + user.optBoolean("active", true)
            + "\n" + digest(plan(host, user)) + "\n" + user.has("transfer")).getBytes(StandardCharsets.UTF_8));
    }

    static JSONArray blockers(BusinessHost host, JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        if (user.optBoolean("active", true)) out.put("账号仍启用");
        if (user.has("transfer")) out.put("有待接收的移交");
        JSONArray plan = plan(host, user);
        for (int i = 0; i < plan.length(); i++) out.put("未移交：" + plan.getString(i));
        return out;
    }

    static Object request(Call call, JSONObject body) throws Exception {
        JSONObject source = target(call, body.optString("id"));
        if (source.optBoolean("active", true)) throw new HostError(400, "请先停用原账号");
        if (source.has("transfer")) throw new HostError(409, BusinessHost.CONFLICT);
        JSONObject receiver = account(call.host, body.optString("targetId"));
        if (!receiver.optBoolean("active", true) || receiver == source) throw new HostError(400, "接收人须是另一个已启用账号");
        JSONArray plan = plan(call.host, source);
        if (!digest(plan).equals(body.optString("expectedDigest"))) throw new HostError(409, BusinessHost.CONFLICT);
        JSONObject transfer = new JSONObject().put("id", Call.newId()).put("version", 1).put("plan_digest", digest(plan))
            .put("target_id", receiver.getString("id")).put("note", body.optString("note").trim()).put("at", Call.now());
        source.put("transfer", transfer);
        return new JSONObject().put("ok", true).put("id", transfer.getString("id")).put("version", 1);
    }

    /** The account whose pending transfer this is, at the expected version. */
    static JSONObject transferSource(BusinessHost host, String id, int version) throws Exception {
        for (JSONObject user : host.users) {
            JSONObject transfer = user.optJSONObject("transfer");
            if (transfer == null || !transfer.optString("id").equals(id)) continue;
            if (transfer.optInt("version") != version) throw new HostError(409, BusinessHost.CONFLICT);
            return user;
        }
        throw new HostError(404, "记录不存在");
    }

    // Only the named receiver decides; accepting moves the source's posts' records to the receiver, who must already hold those posts.
    static Object decide(Call call, JSONObject body) throws Exception {
        boolean accept = body.optString("action").endsWith("accept");
        JSONObject source = transferSource(call.host, body.optString("id"), body.optInt("expectedVersion", -1));
        JSONObject transfer = source.getJSONObject("transfer");
        if (!call.uid().equals(transfer.optString("target_id"))) throw new HostError(403, "没有此操作权限");
        if (!(accept ? "确认接收" : "拒绝接收").equals(body.optString("confirm"))) throw new HostError(400, "确认文字不匹配");
        if (!transfer.optString("plan_digest").equals(body.optString("expectedDigest"))
                || !digest(plan(call.host, source)).equals(body.optString("expectedDigest"))) {
            throw new HostError(409, BusinessHost.CONFLICT);
        }
        if (accept) {
            String from = source.getString("id");
            for (JSONObject project : call.host.projects.values()) {
                JSONObject member = BusinessHost.member(project, from);
                JSONObject mine = BusinessHost.member(project, call.uid());
                if (member != null && (mine == null || !sorted(mine.optJSONArray("roles")).containsAll(sorted(member.optJSONArray("roles")))))
                    throw new HostError(400, "接收人尚无“" + project.optString("name") + "”的对应岗位权限，未接收");
            }
            for (JSONObject project : call.host.projects.values()) {
                boolean changed = removeMember(project, from);
                for (JSONObject record : owned(project, from)) {
                    if (from.equals(record.optString("owner"))) record.put("owner", call.uid());
                    else record.put("custodianId", call.uid());
                    call.history(record, "责任移交", "由" + source.optString("name") + "移交");
                    changed = true;
                }
                if (changed) project.put("revision", project.optInt("revision") + 1);
            }
        }
        source.remove("transfer");
        return new JSONObject().put("ok", true).put("id", transfer.getString("id"));
    }

    static boolean removeMember(JSONObject project, String id) {
        JSONArray members = project.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (!id.equals(members.optJSONObject(i).optString("id"))) continue;
            members.remove(i);
            return true;
        }
        return false;
    }
}
