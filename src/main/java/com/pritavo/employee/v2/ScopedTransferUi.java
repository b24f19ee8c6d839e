/*
 * Builds, checks and submits a request to replace the manager of one subproject or group scope,
 * deciding each of the old holder's active grants separately. show loads the manageable scopes,
 * lets the user pick one, reloads that scope's management data and lists its active manager or
 * project_lead assignments. editor then renders one GrantView per active grant. On submit, each
 * GrantView yields a Decision, plan checks them and builds the payload, summary renders a
 * confirmation, and the command is sent only after that second confirmation. A Binding captured at
 * the start is rechecked around each network step, so a changed account, session or project stops
 * the flow.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mobile form for replacing an independent subproject/group manager without automatically
 * carrying over any of that manager's grants.  The server remains the final authority; this
 * screen keeps every destructive choice explicit and uses fail-closed local checks.
 */
final class ScopedTransferUi {
    /**
     * The accepted scope kinds; show filters the picker with them and plan checks the loaded
     * management scope against them again.
     */
    private static final String[] CONFIRMED_SCOPE_KINDS = {"subproject", "group"};
    /**
     * A missing or non-array key gives an empty list rather than an error, while a non-object
     * element throws from getJSONObject.
     */
    static List<JSONObject> rows(JSONObject source, String name) throws Exception {
        JSONArray array = source.optJSONArray(name); List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /**
     * Callers test the result with contains, so an absent array means nothing is allowed.
     */
    static List<String> strings(JSONObject source, String name) throws Exception {
        JSONArray array = source.optJSONArray(name); List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    /**
     * Linear search that returns the first row whose "id" matches, or null when none does; a row
     * without "id" throws, and id must be non-null.
     */
    static JSONObject find(List<JSONObject> rows, String id) throws Exception {
        for (JSONObject row : rows) if (id.equals(row.getString("id"))) return row;
        return null;
    }

    /**
     * Callers show e.getMessage(), so the message given here becomes the text the user sees.
     */
    static void need(boolean condition, String message) throws Exception {
        if (!condition) throw new Exception(message);
    }

    /**
     * JSON numbers must be exact, non-negative whole milliseconds no later than the end of
     * year 9999 before they are narrowed to a long; anything else is rejected.
     */
    static long millis(Object value) throws Exception {
        // The type is checked before the cast, so a numeric string such as "123" is rejected
        // rather than parsed.
        need(value instanceof Number, "期限未完整返回，请重新读取。");
        Number number = (Number) value;
        double rendered = number.doubleValue();
        // All checks run on the double view before narrowing: 1.5 fails the floor test and -1
        // fails the lower bound, so longValue below never drops a fraction or returns a negative.
        need(!Double.isNaN(rendered) && !Double.isInfinite(rendered)
                        && rendered >= 0 && rendered <= 253402300799999L
                        && Math.floor(rendered) == rendered,
                "期限格式无效，未提交。");
        return number.longValue();
    }

    /** Null is the server's "no fixed end"; omission is ambiguous and rejected. */
    static Long ends(JSONObject row) throws Exception {
        // has() separates an explicit JSON null, meaning no end, from a missing key, which is an
        // error.
        need(row.has("ends"), "未返回截止信息，未提交。");
        return row.isNull("ends") ? null : millis(row.get("ends"));
    }

    /**
     * Start must be present and non-null, and an end must be strictly later: starts 1000 with ends
     * 1000 is rejected, while ends null passes.
     */
    static void requireWindow(JSONObject row) throws Exception {
        need(row.has("starts") && !row.isNull("starts"), "未返回起始时间，未提交。");
        long starts = millis(row.get("starts"));
        Long ends = ends(row);
        need(ends == null || ends > starts, "起止期限无效，未提交。");
    }

    /** Display is always in UTC. */
    static String stamp(long value) {
        // A fresh formatter per call shares no SimpleDateFormat state between calls, and
        // Locale.ROOT keeps the layout the same whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(value));
    }

    /**
     * Any failure is caught and turned into an "unconfirmed" label, so building display text never
     * throws on a bad window; plan still rejects such windows on its own.
     */
    static String window(JSONObject target, String label) {
        try {
            requireWindow(target);
            Long end = ends(target);
            return label + "：" + stamp(millis(target.get("starts"))) + " → "
                    + (end == null ? "无固定截止（仍受上级和任职限制）" : stamp(end));
        } catch (Exception ignored) {
            return label + "：期限未确认，请重新读取";
        }
    }

    /** Validates every per-grant decision locally and builds the transfer payload. */
    static JSONObject plan(JSONObject management, String sourceId, String newUserId,
                                   String reason, List<Decision> decisions) throws Exception {
        // The kind is checked here against the freshly loaded management data, not only in the
        // picker.
        JSONObject scope = management.getJSONObject("scope");
        need(Arrays.asList(CONFIRMED_SCOPE_KINDS).contains(scope.getString("kind")),
                "请选择具体小项目或小组。");
        // The source assignment must still be active and hold manager or project_lead in the
        // reloaded data, so a change since the list was shown is refused.
        JSONObject source = find(rows(management, "assignments"), sourceId);
        need(source != null && source.getBoolean("activeNow")
                        && (strings(source, "roles").contains("manager")
                        || strings(source, "roles").contains("project_lead")),
                "原负责人任职已变化，请重新核对。");
        // The new user must appear in the scope's users list and must differ from the current
        // holder.
        need(find(rows(management, "users"), newUserId) != null && !newUserId.equals(source.getString("user_id")),
                "请选择另一名已有启用账号。");
        // Null counts as empty; the 2000 limit is checked on the trimmed text, counted in Java
        // chars.
        String text = reason == null ? "" : reason.trim();
        need(!text.isEmpty() && text.length() <= 2000, "请填写转交原因，最多2000字。");
        requireWindow(source);

        // Only grants whose "active" is 1 need a decision; grants with any other value are not
        // touched.
        List<JSONObject> active = new ArrayList<>();
        for (JSONObject grant : rows(source, "grants")) if (grant.getInt("active") == 1) active.add(grant);
        Set<String> seen = new HashSet<>();
        // The count check and the seen set together force a one-to-one match: with active grants A
        // and B, decisions [A, A] pass the count but the second A fails seen.add.
        need(decisions.size() == active.size(), "每条授权须分别明确处理。");
        JSONArray retain = new JSONArray();
        JSONArray transfers = new JSONArray();
        for (Decision choice : decisions) {
            JSONObject old = find(active, choice.sourceGrantId);
            need(old != null && seen.add(choice.sourceGrantId), "授权遗漏或重复。");
            requireWindow(old);
            // A retained grant is only window-checked; its parent, operations and delegable lists
            // are not examined or sent.
            if ("retain".equals(choice.decision)) { retain.put(choice.sourceGrantId); continue; }
            need("transfer".equals(choice.decision), "请明确选择保留原人或转交。");
            // The parent must be listed in availableParents and cover the same resource as the old
            // grant.
            JSONObject parent = find(rows(management, "availableParents"), choice.parentId);
            need(parent != null && old.getString("resource").equals(parent.getString("resource")),
                    "请核对同类资源的上级来源。");
            // Operations must be non-empty and distinct; delegable may be empty but must also be
            // distinct.
            need(!choice.operations.isEmpty() && new HashSet<>(choice.operations).size() == choice.operations.size()
                            && new HashSet<>(choice.delegable).size() == choice.delegable.size(),
                    "业务权限不可为空或重复。");
            // Each operation must be valid on the old grant and both valid and delegable on the
            // chosen parent.
            for (String operation : choice.operations) need(strings(old, "validOperations").contains(operation)
                    && strings(parent, "validOperations").contains(operation)
                    && strings(parent, "delegable").contains(operation), "业务能力不能超出原授权及上级可下放范围。");
            // Delegable must be a subset of this decision's operations and of the old grant's
            // delegable list.
            for (String operation : choice.delegable) need(choice.operations.contains(operation)
                    && strings(old, "delegable").contains(operation), "再授权能力不能超出本次业务能力及原授权。");
            requireWindow(parent);
            Long oldEnd = ends(old);
            Long parentEnd = ends(parent);
            // A parent with no end accepts any old end; a parent with an end needs an old end no
            // later than it. With parentEnd 5000, oldEnd 4000 passes, while 6000 or null fails.
            need(parentEnd == null || (oldEnd != null && oldEnd <= parentEnd),
                    "所选上级来源早于沿用的原授权截止，请先调整授权期限或选择其他有效来源。");
            // Only ids and the chosen lists are sent; the old grant's window is checked but not
            // included.
            transfers.put(new JSONObject().put("sourceGrantId", choice.sourceGrantId)
                    .put("parentId", choice.parentId)
                    .put("operations", new JSONArray(choice.operations))
                    .put("delegable", new JSONArray(choice.delegable)));
        }
        return new JSONObject().put("assignmentId", sourceId).put("userId", newUserId)
                .put("note", text).put("retainGrantIds", retain).put("grants", transfers);
    }

    /**
     * Renders the confirmation text from the plan output; it looks up grants and parents again
     * with find, and a reference plan had not proven would cause a NullPointerException here.
     */
    static String summary(JSONObject management, JSONObject source, JSONObject input) throws Exception {
        JSONObject target = find(rows(management, "users"), input.getString("userId"));
        StringBuilder out = new StringBuilder()
                .append("范围：").append(management.getJSONObject("scope").getString("name"))
                .append("\n").append(window(source, "原任职期限（本次沿用）"))
                .append("\n原负责人：").append(source.getJSONObject("user").getString("name"))
                .append("\n新负责人：").append(target.getString("name")).append("（")
                .append(target.getString("username")).append("）\n");
        // Retained grants are listed by resource, scope name, id and their own window.
        for (int i = 0; i < input.getJSONArray("retainGrantIds").length(); i++) {
            JSONObject grant = find(rows(source, "grants"), input.getJSONArray("retainGrantIds").getString(i));
            out.append("保留原人：").append(ScopedAuthorizationUi.label("resources", grant.getString("resource")))
                    .append(" · ").append(grant.getString("scopeName"))
                    .append(" · ").append(grant.getString("id"))
                    .append(" · ").append(window(grant, "保留授权期限")).append('\n');
        }
        // Each transferred grant shows its chosen operations and delegable ones, then the old
        // grant's window and the chosen parent's window.
        for (JSONObject grant : rows(input, "grants")) {
            JSONObject old = find(rows(source, "grants"), grant.getString("sourceGrantId"));
            out.append("转交并撤回原条：").append(ScopedAuthorizationUi.label("resources", old.getString("resource")))
                    .append(" · ").append(old.getString("scopeName")).append("：");
            for (String operation : strings(grant, "operations")) out.append(ScopedAuthorizationUi.label("operations", operation)).append(' ');
            out.append("；可下放：");
            for (String operation : strings(grant, "delegable")) out.append(ScopedAuthorizationUi.label("operations", operation)).append(' ');
            out.append('\n');
            out.append(window(old, "原授权期限（本次沿用）")).append('\n');
            out.append(window(find(rows(management, "availableParents"), grant.getString("parentId")), "上级来源期限")).append('\n');
        }
        return out.append("转交的原授权及下级依赖将失效；其他独立任职、保留授权和业务历史不变。财务、安全档案不会因指定负责人自动授予。是否确认？").toString();
    }

    /**
     * Runs as a two-step picker: scope first, then an active lead assignment within it, and then
     * opens editor.
     */
    static void show(MainActivity host) {
        host.run(() -> {
            Binding binding = new Binding(host);
            // The binding is rechecked after each call so a response that arrives after an account
            // or project change is ignored.
            JSONObject directory = (JSONObject) binding.api.call("/api/authorization/managed-scopes", null);
            binding.check();
            List<JSONObject> eligible = new ArrayList<>();
            // optString lets scopes without a kind be skipped instead of throwing.
            for (JSONObject scope : rows(directory, "scopes")) if (Arrays.asList(CONFIRMED_SCOPE_KINDS).contains(scope.optString("kind"))) eligible.add(scope);
            need(!eligible.isEmpty(), "当前没有可管理的小项目或小组；负责人角色不会自动授予管理权限。");
            String[] labels = new String[eligible.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = eligible.get(i).getString("name") + " · "
                    + ("group".equals(eligible.get(i).getString("kind")) ? "小组" : "小项目");
            // Each dialog is built via runOnUiThread; a pick re-enters host.run to make the next
            // request.
            host.runOnUiThread(() -> new AlertDialog.Builder(host).setTitle("选择负责人转交范围")
                    .setItems(labels, (d, which) -> host.run(() -> {
                        binding.check();
                        JSONObject scope = eligible.get(which);
                        // The scope id is URL-encoded into the query string.
                        JSONObject target = (JSONObject) binding.api.call("/api/authorization/management?scope="
                                + URLEncoder.encode(scope.getString("id"), "UTF-8"), null);
                        binding.check();
                        // The response must echo the requested scope id and the current actor, or
                        // transfer is not offered.
                        need(scope.getString("id").equals(target.getJSONObject("scope").getString("id"))
                                && binding.actor.equals(target.getString("actorId")), "范围或账号回读不一致，未开放转交。");
                        // Uses the same active-and-role filter that plan applies to the source
                        // assignment.
                        List<JSONObject> leads = new ArrayList<>();
                        for (JSONObject assignment : rows(target, "assignments")) {
                            if (assignment.getBoolean("activeNow") && (strings(assignment, "roles").contains("manager")
                                    || strings(assignment, "roles").contains("project_lead"))) leads.add(assignment);
                        }
                        need(!leads.isEmpty(), "所选范围没有有效负责人任职。");
                        String[] names = new String[leads.size()];
                        for (int i = 0; i < names.length; i++) names[i] = leads.get(i).getJSONObject("user").getString("name")
                                + " · " + leads.get(i).getString("id");
                        // Choosing an assignment opens editor; any exception, including a failed
                        // binding check, is shown through host.message.
                        host.runOnUiThread(() -> new AlertDialog.Builder(host).setTitle("选择独立负责人任职").setItems(names,
                                (inner, chosen) -> {
                                    try { binding.check(); editor(binding, target, leads.get(chosen)); }
                                    catch (Exception e) { host.message(e.getMessage()); }
                                }).setNegativeButton("取消", null).show());
                    })).setNegativeButton("取消", null).show());
        });
    }

    static Spinner spinner(MainActivity host, List<String> labels) {
        Spinner spinner = new Spinner(host);
        spinner.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_spinner_dropdown_item, labels));
        return spinner;
    }

    static void text(LinearLayout root, String value) {
        // Adds a padded label to the form; used for headings and per-grant captions.
        TextView view = new TextView(root.getContext()); view.setText(value); view.setPadding(0, 14, 0, 8); root.addView(view);
    }

    static void editor(Binding binding, JSONObject target, JSONObject source) throws Exception {
        MainActivity host = binding.activity;
        LinearLayout root = new LinearLayout(host); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 10, 20, 10);
        text(root, "范围：" + target.getJSONObject("scope").getString("name")
                + "\n" + window(source, "原任职期限（本次沿用）")
                + "\n原负责人：" + source.getJSONObject("user").getString("name")
                + "\n每条授权分别处理；财务、安全档案及再授权均不自动继承。");
        // Index 0 is a placeholder, so spinner position p maps to users.get(p - 1); the current
        // holder is left out.
        List<JSONObject> users = new ArrayList<>(); List<String> userLabels = new ArrayList<>(Arrays.asList("请选择新负责人"));
        for (JSONObject user : rows(target, "users")) if (!user.getString("id").equals(source.getString("user_id"))) {
            users.add(user); userLabels.add(user.getString("name") + " · " + user.getString("username"));
        }
        Spinner user = spinner(host, userLabels); root.addView(user);
        text(root, "转交原因"); EditText reason = new EditText(host); reason.setHint("必填，最多2000字"); root.addView(reason);
        List<GrantView> grants = new ArrayList<>();
        // Uses the same active == 1 filter as plan, so the decision count matches the active-grant
        // count.
        for (JSONObject grant : rows(source, "grants")) if (grant.getInt("active") == 1) grants.add(new GrantView(host, target, grant, root));
        TextView errors = new TextView(host); root.addView(errors);
        ScrollView scroll = new ScrollView(host); scroll.addView(root);
        // The positive button gets no listener here; the one set in the show listener replaces
        // Android's default dismiss, so a validation error keeps the form open.
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle("转交负责人").setView(scroll)
                .setPositiveButton("核对并转交", null).setNegativeButton("关闭", null).create();
        // One-element arrays act as mutable flags captured by the lambdas: busy blocks overlapping
        // submits, and settled blocks any further submit once an outcome is unknown or stale.
        final boolean[] busy = {false};
        final boolean[] settled = {false};
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (busy[0] || settled[0]) return;
            try {
                // Position 0 is the placeholder, so no user chosen means no plan.
                binding.check(); need(user.getSelectedItemPosition() > 0, "请选择新负责人。");
                List<Decision> plan = new ArrayList<>();
                for (GrantView grantView : grants) plan.add(grantView.collect());
                JSONObject input = plan(target, source.getString("id"), users.get(user.getSelectedItemPosition() - 1).getString("id"),
                        reason.getText().toString(), plan);
                // Errors from plan or summary reach the catch below and appear in the errors view
                // before any dialog opens.
                new AlertDialog.Builder(host).setTitle("确认负责人转交")
                        .setMessage(summary(target, source, input))
                        .setNegativeButton("继续编辑", null)
                        .setPositiveButton("确认转交", (confirm, which) -> {
                            // Checked again because the confirm dialog can still be tapped after a
                            // submit has started or settled.
                            if (busy[0] || settled[0]) return;
                            busy[0] = true;
                        // Both form buttons and cancelling are disabled while the request runs.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false); dialog.setCancelable(false);
                        host.run(() -> {
                            try {
                                binding.check();
                                // expectedVersion comes from the management data loaded for this
                                // form.
                                JSONObject result = (JSONObject) binding.api.call("/api/authorization/command", new JSONObject()
                                        .put("action", "assignment.transfer")
                                        .put("expectedVersion", target.getLong("version")).put("payload", input));
                                // The result must echo the source assignment and scope and carry a
                                // new assignment id. If not, need throws a plain Exception, which
                                // the catch classes as an unknown outcome, blocking resubmission.
                                need(source.getString("id").equals(result.optString("sourceAssignmentId"))
                                        && target.getJSONObject("scope").getString("id").equals(result.optString("scopeId"))
                                        && !result.optString("newAssignmentId").isEmpty(),
                                        "返回结果未确认，请核对主机记录，不要重复转交。");
                                host.runOnUiThread(() -> { dialog.dismiss(); host.message("主机已确认负责人转交，请重新读取当前权限；其他任职保持。"); });
                            } catch (Exception e) {
                                // LocalWriteRefusal is never unknown; an ApiFailure is unknown
                                // only when outcomeUnknown is set or status is at least 500; any
                                // other exception is unknown. So 400 allows another try, 409 is
                                // stale and 503 is unknown.
                                boolean unknown = !(e instanceof Transport.LocalWriteRefusal) && (!(e instanceof Transport.ApiFailure)
                                        || ((Transport.ApiFailure) e).outcomeUnknown || ((Transport.ApiFailure) e).status >= 500);
                                boolean stale = e instanceof Transport.ApiFailure && ((Transport.ApiFailure) e).status == 409;
                                // Once set, settled keeps the positive button disabled for the
                                // life of this dialog.
                                settled[0] = unknown || stale;
                                host.runOnUiThread(() -> {
                                    errors.setText((unknown ? "结果未确认，禁止重复提交，请核对主机任职及审计。\n"
                                            : stale ? "授权版本已变化，请关闭后重新读取，未重复提交。\n" : "未保存，填写保留。\n") + e.getMessage());
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!settled[0]);
                                });
                            } finally {
                                // busy is cleared and closing re-enabled even when settled, so the
                                // user can always leave the form.
                                busy[0] = false;
                                host.runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true); dialog.setCancelable(true); });
                            }
                        });
                        }).show();
            } catch (Exception e) { errors.setText(e.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Snapshot of the activity, transport, actor id and project id taken when the flow starts.
     */
    static final class Binding {
        final MainActivity activity;
        final Transport api;
        final String actor;
        final String project;
        Binding(MainActivity source) throws Exception {
            activity = source;
            api = source.api;
            // With no signed-in user the actor is empty, which check rejects, so construction
            // throws.
            actor = source.signedInUser == null ? "" : source.signedInUser.getString("id");
            project = source.project != null ? source.project.getString("id") : "";
            check();
        }

        /**
         * Compares the transport by identity and the actor and project by id, and requires the
         * activity to be neither finishing nor destroyed.
         */
        void check() throws Exception {
            need(!actor.isEmpty() && activity.api == api
                            && activity.signedInUser != null
                            && actor.equals(activity.signedInUser.optString("id"))
                            && project.equals(activity.project == null ? "" : activity.project.optString("id"))
                            && !activity.isFinishing() && !activity.isDestroyed(),
                    "账号、会话或当前项目已变化；没有再次提交。");
        }
    }

    /**
     * Filled by GrantView.collect; decision is "retain", "transfer", or empty when nothing was
     * chosen.
     */
    static final class Decision {
        String decision, parentId, sourceGrantId;
        final List<String> operations = new ArrayList<>();
        final List<String> delegable = new ArrayList<>();
    }

    /**
     * Holds the widgets for one active grant plus the parents that share its resource.
     */
    static final class GrantView {
        final JSONObject grant;
        final Spinner decision, parent;
        final List<JSONObject> parents = new ArrayList<>();
        final List<CheckBox> operations = new ArrayList<>(), delegable = new ArrayList<>();
        final TextView parentWindow;

        GrantView(MainActivity host, JSONObject management, JSONObject source, LinearLayout root) throws Exception {
            grant = source;
            text(root, ScopedAuthorizationUi.label("resources", source.getString("resource")) + " · "
                    + source.getString("scopeName") + " · \n" + window(source, "原授权期限（转交时沿用）")
                    + "\n" + ("own".equals(source.getString("audience")) ? "仅本人记录" : "此授权范围记录"));
            // Positions map to decisions in collect: 0 is unchosen, 1 is retain, 2 is transfer.
            decision = spinner(host, Arrays.asList("请明确处理方式", "保留原人的此条独立授权", "转交所选能力，并撤回原整条授权"));
            root.addView(decision);
            List<String> parentLabels = new ArrayList<>(Arrays.asList("请选择我的再授权来源"));
            // Only parents with the same resource are offered; parent position p maps to
            // parents.get(p - 1).
            for (JSONObject parent : rows(management, "availableParents")) if (parent.getString("resource")
                    .equals(source.getString("resource"))) { parents.add(parent);
                parentLabels.add(parent.getString("scopeName") + " · " + parent.getString("id")); }
            parent = spinner(host, parentLabels); root.addView(parent);
            parentWindow = new TextView(host); root.addView(parentWindow);
            // Each checkbox is tagged with its raw operation value, which collect and update read
            // back.
            for (String value : strings(source, "validOperations")) {
                CheckBox box = new CheckBox(host); box.setText("业务：" + ScopedAuthorizationUi.label("operations", value));
                box.setTag(value); operations.add(box); root.addView(box);
            }
            for (String value : strings(source, "delegable")) {
                CheckBox box = new CheckBox(host); box.setText("允许新人下放：" + ScopedAuthorizationUi.label("operations", value));
                box.setTag(value); delegable.add(box); root.addView(box);
            }
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) { update(); }
                @Override public void onNothingSelected(AdapterView<?> adapterView) { }
            };
            decision.setOnItemSelectedListener(listener); parent.setOnItemSelectedListener(listener);
            // The first call leaves every checkbox disabled, since no decision or parent is chosen
            // yet.
            update();
        }

        Decision collect() throws Exception {
            Decision result = new Decision();
            result.sourceGrantId = grant.getString("id");
            result.decision = decision.getSelectedItemPosition() == 1 ? "retain"
                    : decision.getSelectedItemPosition() == 2 ? "transfer" : "";
            // An empty parentId means none was chosen, and plan rejects it for a transfer.
            result.parentId = parent.getSelectedItemPosition() > 0 ? parents.get(parent.getSelectedItemPosition() - 1).getString("id") : "";
            for (CheckBox box : operations) if (box.isChecked()) result.operations.add((String) box.getTag());
            for (CheckBox box : delegable) if (box.isChecked()) result.delegable.add((String) box.getTag());
            return result;
        }

        /**
         * Each change of decision or parent clears every box and enables only those the chosen
         * parent lists as both valid and delegable, and only while transfer is chosen, so earlier
         * ticks are discarded.
         */
        void update() {
            try {
                JSONObject selected = parent.getSelectedItemPosition() > 0 ? parents.get(parent.getSelectedItemPosition() - 1) : null;
                parentWindow.setText(selected == null ? "尚未选择上级来源。" : window(selected, "上级来源期限"));
                List<CheckBox> all = new ArrayList<>(operations); all.addAll(delegable);
                for (CheckBox box : all) {
                    box.setChecked(false);
                    box.setEnabled(decision.getSelectedItemPosition() == 2 && selected != null
                            && strings(selected, "validOperations").contains(box.getTag())
                            && strings(selected, "delegable").contains(box.getTag()));
                }
                // The parent picker is usable only when transfer is chosen.
                parent.setEnabled(decision.getSelectedItemPosition() == 2);
            } catch (Exception ignored) {
                // On any failure every box is left unchecked and disabled.
                for (CheckBox box : operations) { box.setChecked(false); box.setEnabled(false); }
                for (CheckBox box : delegable) { box.setChecked(false); box.setEnabled(false); }
            }
        }
    }

}
