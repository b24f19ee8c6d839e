/*
 * Builds the dialogs that list the signed-in user's scope assignments and show, for a chosen
 * scope, the effective permissions and delegation limits returned by the host. Each request runs
 * inside activity.run, and its result is handed to the UI thread with runOnUiThread. A result is
 * shown only if current() still confirms the same Transport, the same user id and a live activity.
 * The formatters assignment, permissions and limits turn the JSON bodies into multi-line text,
 * mapping raw keys through the LABELS tables.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScopedAuthorizationUi {
    /**
     * Three lookup tables keyed by category, "resources", "operations" and "roles", each mapping a
     * wire key to its display label; filled once in the static block and read through label().
     */
    static final Map<String, Map<String, String>> LABELS = new HashMap<>();
    static {
        Map<String, String> resources = new HashMap<>();
        resources.put("task", "事项"); resources.put("diary", "施工日志");
        resources.put("template", "模板"); resources.put("document", "资料");
        resources.put("acceptance", "验收"); resources.put("library", "资料库／影像");
        resources.put("person", "安全档案"); resources.put("material", "物资");
        resources.put("movement", "出入库"); resources.put("stock", "库存");
        resources.put("client", "甲方协同"); resources.put("finance", "财务");
        resources.put("allocation", "小项目分配");
        LABELS.put("resources", resources);
        Map<String, String> operations = new HashMap<>();
        operations.put("view", "查看"); operations.put("create", "新增");
        operations.put("edit-own", "修改本人记录"); operations.put("edit-others", "修改他人记录");
        operations.put("review", "审核"); operations.put("download", "下载");
        operations.put("export", "导出"); operations.put("delete-own", "删除本人记录");
        operations.put("delete-others", "删除他人记录"); operations.put("restore", "恢复记录");
        operations.put("manage-members", "管理成员");
        LABELS.put("operations", operations);
        Map<String, String> roles = new HashMap<>();
        roles.put("manager", "项目经理"); roles.put("project_lead", "负责人");
        roles.put("group_member", "小组成员"); roles.put("executor", "执行人员");
        roles.put("reviewer", "内部复核"); roles.put("viewer", "只读成员");
        roles.put("template_admin", "模板管理员"); roles.put("safety", "安全档案人员");
        roles.put("warehouse", "仓库人员"); roles.put("finance", "财务人员");
        roles.put("finance_view", "财务查看"); roles.put("finance_entry", "财务录入");
        roles.put("finance_review", "财务复核"); roles.put("finance_publish", "财务发布");
        roles.put("finance_summary", "财务汇总"); roles.put("budgeter", "预算人员");
        roles.put("cashier", "出纳"); roles.put("allocation_entry", "分配录入");
        roles.put("allocation_review", "分配复核"); roles.put("allocation_view", "分配查看");
        roles.put("allocation_export", "分配导出"); roles.put("finance_export", "财务导出");
        roles.put("client_review", "甲方复核"); roles.put("client_accept", "甲方验收");
        roles.put("client_view", "甲方查看"); LABELS.put("roles", roles);
    }

    /**
     * Returns the key itself when the category or the key is unknown, so an unlisted role or
     * operation still shows as its raw name rather than null; label("roles", "manager") gives the
     * manager label, while label("roles", "auditor") gives "auditor".
     */
    static String label(String category, String key) {
        Map<String, String> map = LABELS.get(category);
        return map != null && map.containsKey(key) ? map.get(key) : key;
    }

    private static String time(JSONObject value, String field) {
        // A JSON null or absent field means no deadline and gives the fixed no-deadline text;
        // otherwise the value is read as epoch milliseconds and formatted with Locale.ROOT in the
        // device's default time zone.
        return value.isNull(field) ? "未设截止时间" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(value.optLong(field)));
    }

    /**
     * Formats one assignment as a text block. The scope line prefers the scopePath names joined by
     * arrows, so a path of company, project and group reads "company → project → group"; with no
     * path or an empty one it falls back to the scope's own name. Missing roles give an empty role
     * line.
     */
    static String assignment(JSONObject item) {
        JSONObject scope = item.optJSONObject("scope"); JSONArray roles = item.optJSONArray("roles");
        JSONArray path = item.optJSONArray("scopePath"); List<String> roleNames = new ArrayList<>();
        List<String> pathNames = new ArrayList<>();
        for (int index = 0; roles != null && index < roles.length(); index++) roleNames.add(label("roles", roles.optString(index)));
        for (int index = 0; path != null && index < path.length(); index++) pathNames.add(path.optJSONObject(index).optString("name"));
        return "范围：" + (pathNames.isEmpty() ? scope.optString("name") : String.join(" → ", pathNames)) +
                "\n范围标识：" + scope.optString("id") + "\n任职标识：" + item.optString("id") +
                "\n角色：" + String.join("、", roleNames) + "\n状态：" + (item.optBoolean("activeNow") ? "有效" : "已结束或待生效") +
                "\n生效：" + time(item, "starts") + "\n截止：" + time(item, "ends");
    }

    static String permissions(JSONObject body) {
        // The header carries the scope name and the authorization version, which reads 0 when the
        // body has no version.
        StringBuilder result = new StringBuilder("主机当前有效权限 · " + body.optJSONObject("scope").optString("name") + "\n授权版本：" + body.optLong("version") + "\n");
        JSONArray permissions = body.optJSONArray("permissions");
        // An empty or absent list still yields the header plus one explanatory line, and the loop
        // below then adds nothing.
        if (permissions == null || permissions.length() == 0) result.append("此范围当前没有有效业务权限。\n");
        for (int index = 0; permissions != null && index < permissions.length(); index++) {
            JSONObject permission = permissions.optJSONObject(index);
            // One line per permission: resource label, operation label, and whether it covers
            // every record in the scope ("all" true) or only the user's own records.
            result.append(label("resources", permission.optString("resource"))).append(" · ")
                    .append(label("operations", permission.optString("operation"))).append(" · ")
                    .append(permission.optBoolean("all") ? "此范围记录" : "仅本人记录").append('\n');
            // Each source grant is indented two spaces and its chain four spaces, one line per
            // link with person, scope name and grant id, so the user can trace where the
            // permission came from.
            JSONArray sources = permission.optJSONArray("sources");
            for (int sourceIndex = 0; sources != null && sourceIndex < sources.length(); sourceIndex++) {
                JSONObject source = sources.optJSONObject(sourceIndex);
                result.append("  来源授权：").append(source.optString("grantId")).append('\n');
                JSONArray chain = source.optJSONArray("chain");
                for (int chainIndex = 0; chain != null && chainIndex < chain.length(); chainIndex++) {
                    JSONObject link = chain.optJSONObject(chainIndex);
                    result.append("    ").append(link.optString("person")).append(" · ")
                            .append(link.optString("scopeName")).append(" · ")
                            .append(link.optString("grantId")).append('\n');
                }
            }
        }
        return result.toString();
    }

    // True while the same session and user are still signed in and the activity is alive.
    private static boolean current(MainActivity activity, Transport api, String userId) {
        // Comparing the Transport by identity detects a sign-out or re-login that replaced
        // activity.api while a request was in flight; the id check catches a different account.
        return activity.api == api && activity.signedInUser != null &&
                userId.equals(activity.signedInUser.optString("id")) && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Fetches all assignments of the signed-in user and lists them; picking one opens its details,
     * from which a permission check for that scope can be started, and the neutral button opens
     * the scope management choices.
     */
    static void show(MainActivity activity) {
        if (activity.signedInUser == null) { activity.message("请先使用原业务账号登录。"); return; }
        // The transport and user id are captured before the request so the callbacks can tell
        // through current() whether the session changed meanwhile.
        Transport api = activity.api;
        String userId = activity.signedInUser.optString("id");
        activity.run(() -> {
            JSONObject body = (JSONObject) api.call("/api/authorization/assignments", null);
            activity.runOnUiThread(() -> {
                // Drops the result silently if the user signed out, switched account or the
                // activity is closing, so no dialog is opened on a dead window.
                if (!current(activity, api, userId)) return;
                JSONArray array = body.optJSONArray("assignments");
                // Both lists are filled in the same order, so the index the list dialog reports in
                // which maps straight back to its record.
                List<JSONObject> assignments = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                for (int index = 0; array != null && index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    assignments.add(item);
                    labels.add(item.optJSONObject("scope").optString("name") + " · " + (item.optBoolean("activeNow") ? "有效" : "已结束或待生效"));
                }
                // With no assignments, a plain informational dialog replaces the list.
                if (assignments.isEmpty()) {
                    new AlertDialog.Builder(activity).setTitle("我的全部任职").setMessage("当前账号没有单独登记的范围任职。现有账号和原业务记录保持不变。").setPositiveButton("关闭", null).show();
                    return;
                }
                new AlertDialog.Builder(activity).setTitle("我的全部任职").setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    JSONObject assignment = assignments.get(which);
                    new AlertDialog.Builder(activity).setTitle("任职与当前有效权限")
                            .setMessage(assignment(assignment) + "\n\n角色不会自动授予敏感权限。请向主机核对当前有效权限及来源。")
                            .setPositiveButton("核对有效权限", (ignored, ignoredWhich) -> {
                                // Checked again on click because the detail dialog may have stayed
                                // open across a sign-out.
                                if (!current(activity, api, userId)) return;
                                activity.run(() -> {
                                    // Unlike the opt calls elsewhere, getJSONObject and getString
                                    // throw if the scope or its id is missing, so no request is
                                    // sent without a scope id; the id is URL-encoded as UTF-8 for
                                    // the query string.
                                    JSONObject check = (JSONObject) api.call("/api/authorization/permissions?scope=" +
                                            URLEncoder.encode(assignment.getJSONObject("scope").getString("id"), "UTF-8"), null);
                                    activity.runOnUiThread(() -> {
                                        // The result repeats the assignment text above the
                                        // permissions so both can be read together.
                                        if (current(activity, api, userId)) new AlertDialog.Builder(activity).setTitle("当前范围的有效权限")
                                                .setMessage(assignment(assignment) + "\n\n" + permissions(check)).setPositiveButton("关闭", null).show();
                                    });
                                });
                            }).setNegativeButton("返回全部任职", (ignored, ignoredWhich) -> show(activity)).show();
                }).setNeutralButton("管理", (dialog, which) -> new AlertDialog.Builder(activity)
                        .setTitle("范围操作")
                        .setItems(new String[] { "管理本范围任职与授权", "负责人转交" }, (picker, selectedWhich) -> {
                            // Index 0 of the two-item picker opens assignment management; the
                            // other item opens the lead transfer.
                            if (selectedWhich == 0) ScopedManagementUi.show(activity);
                            else ScopedTransferUi.show(activity);
                        })
                        .setNegativeButton("取消", null)
                        .show())
                        .setNegativeButton("关闭", null).show();
            });
        });
    }

    /**
     * Shows a caller-supplied scope's permissions and delegation limits together in one dialog;
     * with nobody signed in it returns without any message.
     */
    static void showPermissions(MainActivity activity, String scopeId) {
        if (activity.signedInUser == null) return;
        Transport api = activity.api;
        String userId = activity.signedInUser.optString("id");
        activity.run(() -> {
            String encoded = URLEncoder.encode(scopeId, "UTF-8");
            // The two requests run one after the other with the same encoded id; if either throws,
            // runOnUiThread is never reached and no dialog appears.
            JSONObject check = (JSONObject) api.call("/api/authorization/permissions?scope=" + encoded, null);
            JSONObject limits = (JSONObject) api.call("/api/authorization/limits?scope=" + encoded, null);
            activity.runOnUiThread(() -> {
                if (current(activity, api, userId)) new AlertDialog.Builder(activity).setTitle("当前范围的有效权限与可下放上限")
                        .setMessage(permissions(check) + "\n\n" + limits(limits)).setPositiveButton("关闭", null).show();
            });
        });
    }

    /**
     * Formats the delegation limits: per resource the operations held, the subset that may be
     * passed on (the "none" text when empty), the latest allowed end time and the ids of the
     * grants behind the limit.
     */
    static String limits(JSONObject body) {
        StringBuilder result = new StringBuilder("可继续下放的上限 · " + body.optJSONObject("scope").optString("name") +
                "\n授权版本：" + body.optLong("version") + "\n");
        JSONArray limits = body.optJSONArray("limits");
        if (limits == null || limits.length() == 0) result.append("此范围当前没有可继续下放的能力。\n");
        for (int index = 0; limits != null && index < limits.length(); index++) {
            JSONObject limit = limits.optJSONObject(index);
            List<String> operations = new ArrayList<>();
            List<String> delegable = new ArrayList<>();
            JSONArray operationArray = limit.optJSONArray("operations");
            JSONArray delegableArray = limit.optJSONArray("delegable");
            for (int operationIndex = 0; operationArray != null && operationIndex < operationArray.length(); operationIndex++)
                operations.add(label("operations", operationArray.optString(operationIndex)));
            for (int operationIndex = 0; delegableArray != null && operationIndex < delegableArray.length(); operationIndex++)
                delegable.add(label("operations", delegableArray.optString(operationIndex)));
            // The end time follows the same rule as time(): JSON null or absent means no deadline,
            // otherwise epoch milliseconds in the default zone.
            result.append(label("resources", limit.optString("resource"))).append(" · 有效：")
                    .append(String.join("、", operations)).append(" · 可下放：")
                    .append(delegable.isEmpty() ? "无" : String.join("、", delegable)).append("\n  最晚截止：")
                    .append(limit.isNull("ends") ? "未设截止" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(limit.optLong("ends")))).append('\n');
            JSONArray sources = limit.optJSONArray("sourceGrantIds");
            for (int sourceIndex = 0; sources != null && sourceIndex < sources.length(); sourceIndex++)
                result.append("  来源授权：").append(sources.optString(sourceIndex)).append('\n');
        }
        return result.toString();
    }
}
