/*
 * Builds the dialogs that manage who holds which roles and grants inside one subproject or group
 * scope, and sends each change to the host as a versioned authorization command. show lists the
 * eligible scopes, showScope reads one scope's management snapshot and checks that it is the
 * requested scope, and build renders that snapshot with one block per assignment and per active
 * grant. Each edit dialog checks its fields locally, then send posts the action with the
 * snapshot's version and requires the next version back. After a confirmed change the open dialogs
 * are dismissed and the data is read again, so each edit works from the snapshot that was passed
 * in when its dialog was built.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScopedManagementUi {
    /**
     * Pattern shared by end, which parses typed deadlines, and narrowAssignmentTerm, which formats
     * the current deadline back into the field, so a prefilled value can be parsed again
     * unchanged; it is also printed in each deadline prompt.
     */
    static final String DATE = "yyyy-MM-dd HH:mm";

    private ScopedManagementUi() {}

    /**
     * Lists the scopes the signed-in account may manage and opens showScope for the one picked.
     * The request and filtering run inside activity.run, and the dialog is posted back with
     * runOnUiThread. When no scope is left after filtering, an exception is thrown out of the task
     * instead of showing an empty list.
     */
    static void show(MainActivity activity) {
        // Stops before any request when nobody is signed in; build and addGrant later read
        // signedInUser's name and id.
        if (activity.signedInUser == null) {
            activity.message("请先使用原业务账号登录。");
            return;
        }
        activity.run(() -> {
            ScopedTransferUi.Binding binding = new ScopedTransferUi.Binding(activity);
            JSONObject scopes = (JSONObject) binding.api.call("/api/authorization/managed-scopes", null);
            // binding.check() runs after the call returns and before any row is used, so its
            // outcome decides whether the result is shown.
            binding.check();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : ScopedTransferUi.rows(scopes, "scopes")) {
                // Keeps only subproject and group rows that are not reserved; a row of kind
                // project, or a group with reserved true, is dropped. optBoolean gives false when
                // reserved is missing, so such rows are kept.
                if (("subproject".equals(row.optString("kind")) || "group".equals(row.optString("kind")))
                        && !row.optBoolean("reserved")) rows.add(row);
            }
            if (rows.isEmpty()) throw new Exception("当前没有可管理的小项目或小组；负责人角色不会自动取得业务管理权限。");
            String[] labels = new String[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.get(i);
                JSONObject project = row.optJSONObject("project");
                StringBuilder path = new StringBuilder();
                JSONArray parts = row.optJSONArray("path");
                // The null test sits in the loop condition, so a row with no path array gives an
                // empty path. A path of names A and B gives "A → B".
                for (int j = 0; parts != null && j < parts.length(); j++) {
                    if (path.length() > 0) path.append(" → ");
                    path.append(parts.optJSONObject(j).optString("name"));
                }
                // A label reads as project name, path and kind; a row without a project object
                // gets a fixed placeholder in place of the name.
                labels[i] = (project == null ? "未绑定项目" : project.optString("name")) + " · "
                        + path + " · " + ("group".equals(row.optString("kind")) ? "小组" : "小项目");
            }
            // labels and rows are filled in the same order, so the clicked index choice picks the
            // matching row.
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle("选择管理范围")
                    .setItems(labels, (dialog, choice) -> showScope(activity, rows.get(choice)))
                    .setNegativeButton("取消", null)
                    .show());
        });
    }

    /**
     * Reads the management snapshot for one scope, with its id URL-encoded as UTF-8, and builds
     * the dialog only when the returned scope id equals the requested one. Only the id of scopeRow
     * is read, so either a scope-list row or the scope object from a snapshot can be passed.
     * Exceptions from build, such as a scope with no bound project, are shown through
     * activity.message.
     */
    static void showScope(MainActivity activity, JSONObject scopeRow) {
        activity.run(() -> {
            ScopedTransferUi.Binding binding = new ScopedTransferUi.Binding(activity);
            JSONObject management = (JSONObject) binding.api.call(
                    "/api/authorization/management?scope=" + URLEncoder.encode(scopeRow.optString("id"), "UTF-8"),
                    null);
            binding.check();
            // A mismatched id aborts before anything is drawn, so a reply for another scope is
            // never shown or edited under this scope's title.
            if (!scopeRow.optString("id").equals(management.optJSONObject("scope").optString("id"))) {
                throw new Exception("范围回读不一致，未开放管理。");
            }
            activity.runOnUiThread(() -> {
                try { build(activity, binding, management); }
                catch (Exception e) { activity.message(e.getMessage()); }
            });
        });
    }

    /**
     * Renders the snapshot as one scrolling dialog: a header with project, scope path, current
     * account and authorization version, a row of actions, then the assignment blocks. It throws
     * before creating any view when the snapshot has no project, so no write action is offered for
     * an unbound scope. The dialog is created before the listeners are set so each listener can
     * dismiss it, and every listener gets the same management object, whose version send later
     * checks.
     */
    static void build(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management)
            throws Exception {
        JSONObject scope = management.optJSONObject("scope");
        JSONObject project = management.optJSONObject("project");
        if (project == null) {
            throw new Exception("目标范围未绑定真实业务项目，未开放管理写入；请由主线核对范围。");
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(18, 8, 18, 8);
        StringBuilder path = new StringBuilder();
        // This snapshot names the path scopePath, where the scope list in show uses path; both are
        // joined the same way.
        JSONArray pathItems = management.optJSONArray("scopePath");
        for (int i = 0; pathItems != null && i < pathItems.length(); i++) {
            if (path.length() > 0) path.append(" → ");
            path.append(pathItems.optJSONObject(i).optString("name"));
        }
        text(content, "项目：" + project.optString("name") + " · 范围路径：" + path
                + "\n当前范围：" + scope.optString("name") + " · 当前账号：" + activity.signedInUser.optString("name")
                + "\n授权版本：" + management.optLong("version") + "。任职、业务权限、再授权分别保存；角色名称不自动授予敏感权限。");
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button add = Ui.secondary(activity, "新增任职");
        Button effective = Ui.secondary(activity, "我的有效权限");
        Button refresh = Ui.secondary(activity, "刷新");
        // Width 0 with weight 1 gives the three buttons equal thirds of the row.
        actions.addView(add, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(effective, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(refresh, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(actions);

        // The header and the assignment list share one vertical layout inside a ScrollView, so
        // long lists scroll as a whole.
        ScrollView scroll = new ScrollView(activity);
        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        LinearLayout assignmentList = new LinearLayout(activity);
        assignmentList.setOrientation(LinearLayout.VERTICAL);
        inner.addView(content);
        inner.addView(assignmentList);
        scroll.addView(inner);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("项目与小组权限 · " + scope.optString("name"))
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .create();
        // Only a subproject scope gets a new-group button, since createGroup always creates a
        // group under the given parent.
        if ("subproject".equals(scope.optString("kind"))) {
            Button newGroup = Ui.secondary(activity, "新增小组");
            newGroup.setOnClickListener(v -> createGroup(activity, binding, management, scope, dialog));
            content.addView(newGroup);
        }
        add.setOnClickListener(v -> addAssignment(activity, binding, management, scope, dialog));
        effective.setOnClickListener(v -> ScopedAuthorizationUi.showPermissions(activity, scope.optString("id")));
        // Refresh closes this dialog and reads the scope again by id, showing the latest version
        // and rows.
        refresh.setOnClickListener(v -> { dialog.dismiss(); showScope(activity, scope); });

        List<JSONObject> assignments = ScopedTransferUi.rows(management, "assignments");
        // The note appears only for an empty list; with no rows the loop below adds nothing.
        if (assignments.isEmpty()) text(assignmentList, "此范围尚无独立任职；不会自动创建授权。");
        for (JSONObject assignment : assignments) {
            renderAssignment(activity, binding, management, scope, dialog, assignmentList, assignment);
        }
        dialog.show();
    }

    /**
     * Appends one assignment's summary, its action row and its active grants to list. Edit buttons
     * are created only when activeNow is true; otherwise an empty action row is still added. Any
     * exception while reading the row, such as getString on a missing id, is caught and written as
     * a text line, so one unreadable assignment does not stop the rest from rendering.
     */
    static void renderAssignment(MainActivity activity, ScopedTransferUi.Binding binding,
            JSONObject management, JSONObject scope, AlertDialog dialog, LinearLayout list,
            JSONObject assignment) {
        try {
            JSONObject user = assignment.optJSONObject("user");
            List<String> roleNames = new ArrayList<>();
            for (String role : ScopedTransferUi.strings(assignment, "roles")) {
                // Role keys are turned into display labels; the raw keys stay in the assignment
                // object for later dialogs.
                roleNames.add(ScopedAuthorizationUi.label("roles", role));
            }
            text(list, user.optString("name") + "（" + user.optString("username") + "） · "
                    + String.join("、", roleNames) + " · " + (assignment.optBoolean("activeNow") ? "有效" : "已结束或待生效")
                    + "\n任职：" + assignment.getString("id") + " · " + ScopedTransferUi.window(assignment, "期限"));

            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            if (assignment.optBoolean("activeNow")) {
                Button add = Ui.secondary(activity, "新增授权");
                Button adjust = Ui.secondary(activity, "调整期限");
                Button end = Ui.secondary(activity, "结束任职");
                actions.addView(add, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                actions.addView(adjust, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                actions.addView(end, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Each listener captures this assignment object, so addGrant preselects exactly
                // the row that was clicked.
                add.setOnClickListener(v -> addGrant(activity, binding, management, scope, assignment, dialog));
                adjust.setOnClickListener(v -> narrowAssignmentTerm(activity, binding, management, scope, assignment, dialog));
                end.setOnClickListener(v -> endAssignment(activity, binding, management, scope, assignment, dialog));
            }
            list.addView(actions);
            List<JSONObject> grants = ScopedTransferUi.rows(assignment, "grants");
            for (JSONObject grant : grants) {
                // optInt returns 0 when active is missing, so only grants with active equal to 1
                // are drawn.
                if (grant.optInt("active") != 1) continue;
                renderGrant(activity, binding, management, scope, assignment, grant, dialog, list);
            }
            if (grants.isEmpty()) text(list, "此任职尚无独立授权。");
        } catch (Exception e) {
            text(list, "任职读取失败：" + e.getMessage());
        }
    }

    /**
     * Appends one grant's resource, operations, audience, delegable operations, time window and
     * source grant id, with its action buttons. Narrowing is offered only to the account whose id
     * equals the grant's issuer; revoke is offered on every grant drawn here. Read failures are
     * caught and written as a text line, as in renderAssignment.
     */
    static void renderGrant(MainActivity activity, ScopedTransferUi.Binding binding,
            JSONObject management, JSONObject scope, JSONObject assignment, JSONObject grant, AlertDialog dialog,
            LinearLayout list) {
        try {
            List<String> operations = new ArrayList<>();
            for (String op : ScopedTransferUi.strings(grant, "operations")) operations.add(ScopedAuthorizationUi.label("operations", op));
            List<String> delegable = new ArrayList<>();
            for (String op : ScopedTransferUi.strings(grant, "delegable")) delegable.add(ScopedAuthorizationUi.label("operations", op));
            text(list, "授权：" + ScopedAuthorizationUi.label("resources", grant.optString("resource")) + " · "
                    + String.join("、", operations) + " · " + ("own".equals(grant.optString("audience")) ? "仅本人记录" : "此范围记录")
                    + "\n可继续下放：" + (delegable.isEmpty() ? "无" : String.join("、", delegable))
                    + "\n" + ScopedTransferUi.window(grant, "期限") + " · 来源授权：" + grant.optString("parentId"));
            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            // The null check keeps the id comparison from failing when no one is signed in; then
            // only revoke is offered.
            if (activity.signedInUser != null && activity.signedInUser.optString("id").equals(grant.optString("issuer"))) {
                Button narrow = Ui.secondary(activity, "收窄");
                narrow.setOnClickListener(v -> narrowGrant(activity, binding, management, scope, grant, dialog));
                actions.addView(narrow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            Button revoke = Ui.secondary(activity, "撤回");
            revoke.setOnClickListener(v -> revokeGrant(activity, binding, management, scope, grant, dialog));
            actions.addView(revoke, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            list.addView(actions);
        } catch (Exception e) {
            text(list, "授权读取失败：" + e.getMessage());
        }
    }

    /**
     * Asks for a group name and sends scope.create with kind group under parent. On success both
     * dialogs close and show restarts from the scope list, where the new group appears as its own
     * scope to pick.
     */
    static void createGroup(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management,
            JSONObject parent, AlertDialog parentDialog) {
        Ui.Dlg dlg = new Ui.Dlg(activity, "新增小组");
        dlg.muted("只在小项目下新增一个小组；不复制权限、不自动给任何账号任职。");
        dlg.text("小组名称");
        EditText name = new EditText(activity);
        name.setHint("例如：土建一组");
        dlg.add(name);
        dlg.cancel("取消");
        dlg.confirm("确认新增小组", () -> {
            try {
                String text = name.getText().toString().trim();
                // The name is trimmed first, so a field of only spaces counts as empty; 121 or
                // more characters are also refused.
                if (text.isEmpty() || text.length() > 120) {
                    dlg.error("请填写小组名称，最多120字。"); return;
                }
                // getString throws when parent has no id; the outer catch puts that message into
                // this dialog.
                JSONObject payload = new JSONObject().put("parentId", parent.getString("id"))
                        .put("kind", "group").put("name", text);
                activity.run(() -> {
                    try {
                        // binding.check() runs before send on this path, as on every command path
                        // in this class, so no command is sent if it throws.
                        binding.check();
                        send(activity, management, "scope.create", payload);
                        activity.runOnUiThread(() -> {
                            dlg.dismiss();
                            parentDialog.dismiss();
                            activity.message("主机已确认新增小组；请重新选择范围后再分配任职。");
                            show(activity);
                        });
                    } catch (Exception e) {
                        // Failures, including an unconfirmed version from send, keep the dialog
                        // open with the message so the user can re-read before trying again.
                        activity.runOnUiThread(() -> dlg.error(e.getMessage()));
                    }
                });
            } catch (Exception e) { dlg.error(e.getMessage()); }
        });
        dlg.show();
    }

    /**
     * Offers a user picker from the snapshot's users, one checkbox per catalogue role and an
     * optional deadline, then sends assignment.create for this scope. Checks run in order: a user
     * is selected, at least one role is checked, the deadline parses and lies in the future. ends
     * is put in the payload only when a deadline was typed.
     */
    static void addAssignment(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management,
            JSONObject scope, AlertDialog parentDialog) {
        try {
            Ui.Dlg dlg = new Ui.Dlg(activity, "新增本范围任职");
            dlg.muted("同一账号可同时拥有多个项目、小组和角色。这里只新增一项独立任职，不自动授予业务权限、财务或安全档案权限。");
            List<JSONObject> users = ScopedTransferUi.rows(management, "users");
            List<String> userLabels = new ArrayList<>();
            for (JSONObject user : users) userLabels.add(user.optString("name") + " · " + user.optString("username"));
            Spinner userSpinner = ScopedTransferUi.spinner(activity, userLabels);
            dlg.text("已有启用账号");
            dlg.add(userSpinner);

            List<String> roles = new ArrayList<>();
            // optJSONObject yields null when the catalogue is missing; what strings then returns
            // decides whether any role boxes appear.
            for (String role : ScopedTransferUi.strings(management.optJSONObject("authorizationCatalog"), "roles")) roles.add(role);
            dlg.text("角色（可多选）");
            List<CheckBox> roleBoxes = new ArrayList<>();
            for (String role : roles) {
                CheckBox box = new CheckBox(activity);
                box.setText(ScopedAuthorizationUi.label("roles", role));
                // The tag holds the raw role key while the text shows its label; the payload is
                // built from tags.
                box.setTag(role);
                dlg.add(box);
                roleBoxes.add(box);
            }
            dlg.text("截止时间（可留空）：" + DATE);
            EditText ends = new EditText(activity);
            ends.setHint("例如 2026-12-31 18:00");
            dlg.add(ends);
            dlg.cancel("取消");
            dlg.confirm("确认新增", () -> {
                // getSelectedItemPosition returns -1 when nothing is selected, such as when users
                // is empty.
                if (userSpinner.getSelectedItemPosition() < 0) { dlg.error("请选择已有启用账号。"); return; }
                List<String> selectedRoles = new ArrayList<>();
                for (CheckBox box : roleBoxes) if (box.isChecked()) selectedRoles.add((String) box.getTag());
                if (selectedRoles.isEmpty()) { dlg.error("请至少选择一项角色。"); return; }
                Long end;
                // end returns null for blank input, which leaves ends out of the payload.
                try { end = end(ends.getText().toString()); }
                catch (Exception e) { dlg.error(e.getMessage()); return; }
                JSONObject payload = new JSONObject();
                try {
                    // The spinner lists users in the same order as users, so the selected position
                    // picks the matching account.
                    payload.put("userId", users.get(userSpinner.getSelectedItemPosition()).getString("id"))
                            .put("scopeId", scope.getString("id"))
                            .put("roles", new JSONArray(selectedRoles));
                    if (end != null) payload.put("ends", end);
                } catch (Exception e) { dlg.error(e.getMessage()); return; }
                activity.run(() -> {
                    try {
                        binding.check();
                        send(activity, management, "assignment.create", payload);
                        activity.runOnUiThread(() -> {
                            dlg.dismiss();
                            parentDialog.dismiss();
                            activity.message("主机已确认新增任职；其他独立任职未覆盖。");
                            showScope(activity, scope);
                        });
                    } catch (Exception e) { activity.runOnUiThread(() -> dlg.error(e.getMessage())); }
                });
            });
            dlg.show();
        } catch (Exception e) { activity.message(e.getMessage()); }
    }

    /**
     * Builds a grant for the clicked assignment in this scope, drawn from one of the signed-in
     * account's own source grants. Only active assignments of other people can be chosen, and the
     * clicked one must be among them or the dialog refuses to open. Operation boxes are rebuilt
     * whenever the source changes, and confirm checks that delegable operations are a subset of
     * the chosen operations before sending grant.create.
     */
    static void addGrant(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management,
            JSONObject scope, JSONObject preselected, AlertDialog parentDialog) {
        try {
            Ui.Dlg dlg = new Ui.Dlg(activity, "新增独立授权");
            dlg.muted("只作用于所选任职和当前范围；子授权必须同时是上级范围、业务能力和再授权能力的子集。");
            List<JSONObject> assignments = ScopedTransferUi.rows(management, "assignments");
            List<JSONObject> selectable = new ArrayList<>();
            List<String> assignmentLabels = new ArrayList<>();
            int preIndex = -1;
            for (JSONObject row : assignments) {
                // Skips inactive assignments and any whose user_id equals the signed-in account's
                // id, so a user cannot grant to their own assignment here.
                if (!row.optBoolean("activeNow") || row.optString("user_id").equals(activity.signedInUser.optString("id"))) continue;
                // preIndex is taken before add, so it equals the spinner position of the clicked
                // assignment.
                if (row.optString("id").equals(preselected.optString("id"))) preIndex = selectable.size();
                selectable.add(row);
                assignmentLabels.add(row.optJSONObject("user").optString("name") + " · " + row.optString("id"));
            }
            if (selectable.isEmpty()) throw new Exception("本范围没有其他人员的有效任职，不能新增授权。");
            // When the clicked row was filtered out, the dialog stops instead of preselecting
            // position 0, which would name a different person.
            if (preIndex < 0) throw new Exception("所选任职已失效或已变化，请关闭后重新读取，不能自动改到其他人。");
            Spinner assignmentSpinner = ScopedTransferUi.spinner(activity, assignmentLabels);
            assignmentSpinner.setSelection(preIndex);
            dlg.text("目标人员与任职（已按所点行预选，请再次核对）");
            dlg.add(assignmentSpinner);

            List<JSONObject> parents = ScopedTransferUi.rows(management, "availableParents");
            List<String> parentLabels = new ArrayList<>();
            for (JSONObject parent : parents) parentLabels.add(ScopedAuthorizationUi.label("resources", parent.optString("resource"))
                    + " · " + parent.optString("scopeName") + " · " + parent.optString("id"));
            if (parents.isEmpty()) throw new Exception("当前账号没有可继续下放的上级来源。");
            Spinner parentSpinner = ScopedTransferUi.spinner(activity, parentLabels);
            dlg.text("我的上级来源");
            dlg.add(parentSpinner);

            dlg.text("业务能力与可继续下放能力");
            LinearLayout operationList = new LinearLayout(activity);
            operationList.setOrientation(LinearLayout.VERTICAL);
            dlg.add(operationList);
            List<CheckBox> operationBoxes = new ArrayList<>();
            List<CheckBox> delegableBoxes = new ArrayList<>();
            // Offers only operations the selected source may both perform and pass on.
            Runnable rebuild = () -> {
                // Both box lists are cleared with the views, so confirm never reads boxes left
                // from a previously selected source.
                operationList.removeAllViews();
                operationBoxes.clear();
                delegableBoxes.clear();
                // parents and parentLabels share one order, so the spinner position picks the
                // matching source.
                JSONObject choice = parents.get(parentSpinner.getSelectedItemPosition());
                try {
                    List<String> valid = ScopedTransferUi.strings(choice, "validOperations");
                    for (String op : ScopedTransferUi.strings(choice, "delegable")) {
                        // With delegable view and edit but validOperations only view, just the
                        // view pair is offered.
                        if (!valid.contains(op)) continue;
                        CheckBox box = new CheckBox(activity);
                        box.setText("业务：" + ScopedAuthorizationUi.label("operations", op));
                        box.setTag(op);
                        operationList.addView(box);
                        operationBoxes.add(box);
                        // Every offered operation gets two boxes with the same tag: one to grant
                        // it, one to let the holder pass it on.
                        CheckBox delegable = new CheckBox(activity);
                        delegable.setText("允许继续下放：" + ScopedAuthorizationUi.label("operations", op));
                        delegable.setTag(op);
                        operationList.addView(delegable);
                        delegableBoxes.add(delegable);
                    }
                } catch (Exception e) { dlg.error(e.getMessage()); }
            };
            parentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { rebuild.run(); }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });
            // Called directly so the boxes exist at once, without waiting for a selection
            // callback.
            rebuild.run();
            dlg.text("数据范围");
            // Position 1 becomes audience own and position 0 becomes all in the payload.
            Spinner audience = ScopedTransferUi.spinner(activity, Arrays.asList("此授权范围内记录", "仅此人本人记录"));
            dlg.add(audience);
            dlg.text("截止时间（可留空）：" + DATE);
            EditText ends = new EditText(activity);
            ends.setHint("例如 2026-12-31 18:00");
            dlg.add(ends);
            dlg.cancel("取消");
            dlg.confirm("确认新增", () -> {
                try {
                    List<String> operations = new ArrayList<>();
                    List<String> delegable = new ArrayList<>();
                    for (CheckBox box : operationBoxes) if (box.isChecked()) operations.add((String) box.getTag());
                    for (CheckBox box : delegableBoxes) if (box.isChecked()) delegable.add((String) box.getTag());
                    if (operations.isEmpty()) { dlg.error("请至少选择一项业务能力。"); return; }
                    // With operations view and delegable view and edit, edit is not granted, so
                    // the request is refused.
                    for (String item : delegable) if (!operations.contains(item)) {
                        dlg.error("再授权不能超出业务能力。"); return;
                    }
                    // The source is read again at confirm time; rebuild ran on each selection, so
                    // it matches the boxes just read.
                    JSONObject parent = parents.get(parentSpinner.getSelectedItemPosition());
                    Long end = end(ends.getText().toString());
                    JSONObject payload = new JSONObject()
                            .put("assignmentId", selectable.get(assignmentSpinner.getSelectedItemPosition()).getString("id"))
                            .put("scopeId", scope.getString("id"))
                            .put("resource", parent.getString("resource"))
                            .put("parentId", parent.getString("id"))
                            .put("operations", new JSONArray(operations))
                            .put("delegable", new JSONArray(delegable))
                            .put("audience", audience.getSelectedItemPosition() == 1 ? "own" : "all");
                    if (end != null) payload.put("ends", end);
                    activity.run(() -> {
                        try {
                            binding.check();
                            send(activity, management, "grant.create", payload);
                            activity.runOnUiThread(() -> {
                                dlg.dismiss();
                                parentDialog.dismiss();
                                activity.message("主机已确认新增独立授权；上级撤权后依赖分支同步失效。");
                                showScope(activity, scope);
                            });
                        } catch (Exception e) { activity.runOnUiThread(() -> dlg.error(e.getMessage())); }
                    });
                } catch (Exception e) { dlg.error(e.getMessage()); }
            });
            dlg.show();
        } catch (Exception e) { activity.message(e.getMessage()); }
    }

    /**
     * Opens the grant with every current operation and delegable operation checked, its audience
     * preselected, an optional new deadline and a required reason. Unchecking a box drops that
     * item; no box for a new item is offered, since the lists come only from the grant itself.
     * Confirm sends grant.narrow with the kept lists, the audience and the reason.
     */
    static void narrowGrant(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management,
            JSONObject scope, JSONObject grant, AlertDialog parentDialog) {
        try {
            Ui.Dlg dlg = new Ui.Dlg(activity, "收窄一条授权");
            dlg.muted("只缩小当前授权；保留能力、再授权和截止时间都不得超出原值，下级超出新上限的能力同步失效。");
            List<CheckBox> operations = new ArrayList<>();
            List<CheckBox> delegable = new ArrayList<>();
            for (String op : ScopedTransferUi.strings(grant, "operations")) {
                CheckBox box = new CheckBox(activity);
                box.setText("保留业务：" + ScopedAuthorizationUi.label("operations", op));
                box.setTag(op); box.setChecked(true);
                dlg.add(box); operations.add(box);
            }
            for (String op : ScopedTransferUi.strings(grant, "delegable")) {
                CheckBox box = new CheckBox(activity);
                box.setText("保留再授权：" + ScopedAuthorizationUi.label("operations", op));
                box.setTag(op); box.setChecked(true);
                dlg.add(box); delegable.add(box);
            }
            dlg.text("数据范围");
            Spinner audience = ScopedTransferUi.spinner(activity, Arrays.asList("此授权范围内记录", "仅本人记录"));
            // An own grant starts at position 1 and any other at 0, matching how the payload maps
            // positions back.
            audience.setSelection("own".equals(grant.optString("audience")) ? 1 : 0);
            dlg.add(audience);
            dlg.text("收窄截止时间（留空保持原状）：" + DATE);
            EditText ends = new EditText(activity);
            ends.setHint("例如 2026-12-31 18:00");
            dlg.add(ends);
            dlg.text("收窄原因（必填）");
            EditText note = new EditText(activity);
            note.setHint("说明收窄原因");
            dlg.add(note);
            dlg.cancel("取消");
            dlg.confirm("确认收窄", () -> {
                try {
                    List<String> nextOps = new ArrayList<>(), nextDelegable = new ArrayList<>();
                    for (CheckBox box : operations) if (box.isChecked()) nextOps.add((String) box.getTag());
                    for (CheckBox box : delegable) if (box.isChecked()) nextDelegable.add((String) box.getTag());
                    // At least one operation must stay checked; removing them all is done by
                    // revoking instead.
                    if (nextOps.isEmpty()) { dlg.error("请保留至少一项业务能力。"); return; }
                    // Keeping edit as delegable while unchecking edit as an operation is refused
                    // here.
                    for (String item : nextDelegable) if (!nextOps.contains(item)) {
                        dlg.error("再授权不能超出业务能力。"); return;
                    }
                    if (note.getText().toString().trim().isEmpty()) { dlg.error("请填写收窄原因。"); return; }
                    // A blank field sends no ends key; a typed value must still be later than now.
                    Long end = end(ends.getText().toString());
                    JSONObject payload = new JSONObject().put("id", grant.getString("id"))
                            .put("operations", new JSONArray(nextOps))
                            .put("delegable", new JSONArray(nextDelegable))
                            .put("audience", audience.getSelectedItemPosition() == 1 ? "own" : "all")
                            .put("note", note.getText().toString().trim());
                    if (end != null) payload.put("ends", end);
                    activity.run(() -> {
                        try {
                            binding.check();
                            send(activity, management, "grant.narrow", payload);
                            activity.runOnUiThread(() -> {
                                dlg.dismiss();
                                parentDialog.dismiss();
                                activity.message("主机已确认收窄；下级有效上限已按新值重算。");
                                showScope(activity, scope);
                            });
                        } catch (Exception e) { activity.runOnUiThread(() -> dlg.error(e.getMessage())); }
                    });
                } catch (Exception e) { dlg.error(e.getMessage()); }
            });
            dlg.show();
        } catch (Exception e) { activity.message(e.getMessage()); }
    }

    /**
     * Asks only for a reason and sends grant.revoke with the grant id and that reason; no other
     * field of the grant is sent.
     */
    static void revokeGrant(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management,
            JSONObject scope, JSONObject grant, AlertDialog parentDialog) {
        Ui.Dlg dlg = new Ui.Dlg(activity, "撤回一条授权");
        dlg.muted("只撤回明确选中的这一条；其他独立来源、其他任职和业务历史保留，依赖它的下级分支同步失效。");
        dlg.text("撤回原因（必填）");
        EditText note = new EditText(activity);
        note.setHint("说明撤回原因");
        dlg.add(note);
        dlg.cancel("取消");
        dlg.confirm("确认撤回", () -> {
            try {
                // A reason of only spaces is treated as empty and stops the request.
                if (note.getText().toString().trim().isEmpty()) { dlg.error("请填写撤回原因。"); return; }
                JSONObject payload = new JSONObject().put("id", grant.getString("id"))
                        .put("note", note.getText().toString().trim());
                activity.run(() -> {
                    try {
                        binding.check();
                        send(activity, management, "grant.revoke", payload);
                        activity.runOnUiThread(() -> {
                            dlg.dismiss();
                            parentDialog.dismiss();
                            activity.message("主机已确认撤回；保留的独立来源和业务历史不变。");
                            showScope(activity, scope);
                        });
                    } catch (Exception e) { activity.runOnUiThread(() -> dlg.error(e.getMessage())); }
                });
            } catch (Exception e) { dlg.error(e.getMessage()); }
        });
        dlg.show();
    }

    /**
     * Shortens the deadline of one assignment: the field is prefilled with the current deadline, a
     * new one is required and must lie in the future, and a reason is required. The command is
     * assignment.narrow with id, ends and reason.
     */
    static void narrowAssignmentTerm(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management,
            JSONObject scope, JSONObject assignment, AlertDialog parentDialog) {
        Ui.Dlg dlg = new Ui.Dlg(activity, "调整任职期限");
        dlg.muted("只缩短明确选中的这一项任职截止时间。角色、授权和其他任职不变；不能延长或清除已有截止时间。");
        dlg.text("新的截止时间：" + DATE);
        EditText ends = new EditText(activity);
        // isNull is true for a missing or JSON-null ends, leaving the field blank. Otherwise the
        // epoch millis are formatted with DATE in the default time zone, the same zone end parses
        // in, so an unedited value round-trips to the minute.
        if (!assignment.isNull("ends")) ends.setText(new SimpleDateFormat(DATE, Locale.CHINA)
                .format(new Date(assignment.optLong("ends"))));
        ends.setHint("例如 2026-12-31 18:00");
        dlg.add(ends);
        dlg.text("调整原因（必填）");
        EditText note = new EditText(activity);
        note.setHint("说明调整原因");
        dlg.add(note);
        dlg.cancel("取消");
        dlg.confirm("确认调整期限", () -> {
            try {
                if (note.getText().toString().trim().isEmpty()) { dlg.error("请填写调整原因。"); return; }
                Long end = end(ends.getText().toString());
                // Blank input gives null here, so clearing the deadline is refused rather than
                // sent.
                if (end == null) { dlg.error("请填写新的截止时间。"); return; }
                JSONObject payload = new JSONObject().put("id", assignment.getString("id"))
                        .put("ends", end).put("note", note.getText().toString().trim());
                activity.run(() -> {
                    try {
                        binding.check();
                        send(activity, management, "assignment.narrow", payload);
                        activity.runOnUiThread(() -> {
                            dlg.dismiss();
                            parentDialog.dismiss();
                            activity.message("主机已确认任职期限已收窄；其他任职和授权不变。");
                            showScope(activity, scope);
                        });
                    } catch (Exception e) { activity.runOnUiThread(() -> dlg.error(e.getMessage())); }
                });
            } catch (Exception e) { dlg.error(e.getMessage()); }
        });
        dlg.show();
    }

    /**
     * Asks for a reason and sends assignment.end with the assignment id and that reason.
     */
    static void endAssignment(MainActivity activity, ScopedTransferUi.Binding binding, JSONObject management,
            JSONObject scope, JSONObject assignment, AlertDialog parentDialog) {
        Ui.Dlg dlg = new Ui.Dlg(activity, "结束一项任职");
        dlg.muted("只结束明确选中的这一项任职及其依赖授权；同人在其他项目、其他小组的任职和业务历史保留。");
        dlg.text("离任原因（必填）");
        EditText note = new EditText(activity);
        note.setHint("说明离任原因");
        dlg.add(note);
        dlg.cancel("取消");
        dlg.confirm("确认结束", () -> {
            try {
                if (note.getText().toString().trim().isEmpty()) { dlg.error("请填写离任原因。"); return; }
                JSONObject payload = new JSONObject().put("id", assignment.getString("id"))
                        .put("note", note.getText().toString().trim());
                activity.run(() -> {
                    try {
                        binding.check();
                        send(activity, management, "assignment.end", payload);
                        activity.runOnUiThread(() -> {
                            dlg.dismiss();
                            parentDialog.dismiss();
                            activity.message("主机已确认结束该项任职；其他任职和业务历史不变。");
                            showScope(activity, scope);
                        });
                    } catch (Exception e) { activity.runOnUiThread(() -> dlg.error(e.getMessage())); }
                });
            } catch (Exception e) { dlg.error(e.getMessage()); }
        });
        dlg.show();
    }

    // The host must answer with exactly the next authorization version, otherwise the result is unconfirmed.
    static void send(MainActivity activity, JSONObject management, String action, JSONObject payload)
            throws Exception {
        // The command goes through activity.api, while the reads use binding.api. The body carries
        // the action, the snapshot version as expectedVersion and the payload.
        JSONObject response = (JSONObject) activity.api.call("/api/authorization/command", new JSONObject()
                .put("action", action).put("expectedVersion", management.optLong("version"))
                .put("payload", payload));
        // With a snapshot version of 7, only an authorizationVersion of 8 is accepted; a null
        // response, a missing field or 9 throws, and callers keep their dialog open with the
        // message.
        if (response == null || !response.has("authorizationVersion")
                || response.optLong("authorizationVersion") != management.optLong("version") + 1) {
            throw new Exception("主机响应缺少可核验的授权版本，结果未确认；请刷新后核对，不重复提交。");
        }
    }

    /**
     * Parses an optional deadline into epoch milliseconds. Null or blank input gives null so
     * callers can omit ends, and a value that does not parse throws ParseException out to the
     * caller's catch.
     */
    static Long end(String value) throws Exception {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return null;
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.CHINA);
        // Strict parsing makes month 13 or minute 61 throw instead of rolling over into a later
        // date.
        format.setLenient(false);
        long result = format.parse(text).getTime();
        // A time equal to the current moment is refused as well as an earlier one.
        if (result <= System.currentTimeMillis()) throw new Exception("截止时间须晚于当前时间。");
        return result;
    }

    /**
     * Appends a TextView at text size 14 with top and bottom padding; used for the header,
     * assignment and grant lines and the error lines in this class.
     */
    static void text(LinearLayout parent, String text) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextSize(14);
        view.setPadding(0, 12, 0, 6);
        parent.addView(view);
    }
}
