/*
 * Lets a signed-in user soft-delete a record from its card and restore deleted records of the
 * current project. Both flows capture a DeletionBoundary of connection, origin, certificate hash,
 * csrf token, user, project and revision when they start. They check it again with sameScope at
 * each dialog step and inside the body builder passed to BusinessInputDialog.openBoundAtRevision,
 * so a change of account, server or project stops the request before it is sent. Deletion also
 * re-runs allowed at each step; the restore flow does not call allowed.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecordDeletion {
  /**
   * Accepts only a response whose projectId equals the requested one and whose revision is an
   * integral JSON number that fits a non-negative int. A revision of 2.0 or "3" is refused as
   * unverifiable, and -1 or a value above Integer.MAX_VALUE is refused as invalid.
   */
  static int readRevision(JSONObject result, String projectId) throws Exception { Object rawRevision = result.opt("revision"); if (!projectId.equals(result.opt("projectId")) || !(rawRevision instanceof Integer || rawRevision instanceof Long)) throw new Exception("恢复列表的项目与版本无法核对，请更新程序并重新读取列表。"); long revision = ((Number) rawRevision).longValue(); if (revision < 0 || revision > Integer.MAX_VALUE) throw new Exception("恢复列表版本无效，本次未发送。"); return (int) revision; }
  /**
   * Parts that are missing because profile, user or project is null are captured as null, and the
   * project revision is kept as its raw JSON value.
   */
  static DeletionBoundary capture(MainActivity activity) { return new DeletionBoundary(activity.api, activity.api.profile == null ? null : activity.api.profile.optString("origin"), activity.api.profile == null ? null : activity.api.profile.optString("certificateSha256"), activity.api.csrf, activity.signedInUser == null ? null : activity.signedInUser.optString("id"), activity.project == null ? null : activity.project.optString("id"), activity.project == null ? null : activity.project.opt("revision")); }
  static boolean sameIdentity(MainActivity activity, DeletionBoundary expected) { return activity.api.profile != null && activity.project != null && activity.signedInUser != null && expected.matchesIdentity(activity.api, activity.api.profile.optString("origin"), activity.api.profile.optString("certificateSha256"), activity.api.csrf, activity.signedInUser.optString("id"), activity.project.optString("id")); }
  /**
   * sameIdentity leaves out the project revision and fails when the profile, project or user is
   * gone; this adds the revision, so a project reloaded at a new revision also counts as a changed
   * scope.
   */
  static boolean sameScope(MainActivity activity, DeletionBoundary expected) { return sameIdentity(activity, expected) && expected.matches(activity.api, activity.api.profile.optString("origin"), activity.api.profile.optString("certificateSha256"), activity.api.csrf, activity.signedInUser.optString("id"), activity.project.optString("id"), activity.project.opt("revision")); }
  /**
   * Returns a label for each of the eight supported kinds and null for any other; the restore list
   * and allowed both treat null as unsupported.
   */
  static String kindName(String kind) { switch (kind) { case "document": return "资料"; case "template": return "模板"; case "material": return "物资"; case "diary": return "施工日志"; case "person": return "人员档案"; case "acceptance": return "验收记录"; case "task": return "事项"; case "library": return "资料与现场影像"; default: return null; } }

  static void showDeleted(MainActivity activity) {
    if (activity.signedInUser == null || activity.project == null || activity.api.profile == null) { activity.message("请先登录并选择项目。"); return; }
    DeletionBoundary expected;
    try { expected = capture(activity); } catch (Exception error) { activity.message(error.getMessage()); return; }
    String projectId = activity.project.optString("id");
    String projectName = activity.project.optString("name");
    activity.run(() -> {
      Object response = activity.api.call("/api/projects/" + projectId + "/deleted-records", null);
      if (!(response instanceof JSONObject)) throw new Exception("恢复列表响应格式无效，请重新打开列表。");
      JSONObject result = (JSONObject) response;
      JSONArray records = result.getJSONArray("records");
      // listRevision comes from this response, not from the boundary, and the restore request is
      // later bound to it.
      final int listRevision = readRevision(result, projectId);
      List<JSONObject> items = new ArrayList<>(); List<String> labels = new ArrayList<>();
      // 按返回顺序倒序列出
      for (int i = records.length() - 1; i >= 0; i--) {
        JSONObject item = records.getJSONObject(i);
        String kindName = kindName(item.getString("kind"));
        // A single unknown kind fails the whole list instead of hiding that row.
        if (kindName == null) throw new Exception("恢复列表包含当前版本不支持的记录类型，请更新后再操作。");
        // items and labels grow together, so the index chosen in the dialog picks the same record
        // from items.
        items.add(item);
        labels.add(kindName + " · " + item.optString("name") + "\n" + item.optString("deletedAt"));
      }
      activity.runOnUiThread(() -> {
        // The session may have changed while the list was loading, so scope is checked again here
        // and on every later click.
        if (!sameScope(activity, expected)) { activity.message("原账号、服务或项目已变化，请重新打开恢复列表。"); return; }
        if (items.isEmpty()) { activity.message("当前项目没有你可以恢复的已删除记录。"); return; }
        new AlertDialog.Builder(activity).setTitle(projectName + " · 恢复已删除记录")
          .setItems(labels.toArray(new String[0]), (chooser, selected) -> {
            if (!sameScope(activity, expected)) { activity.message("原账号或项目已变化，本次未发送。"); return; }
            JSONObject item = items.get(selected);
            String resourceKind = item.optString("kind");
            String deletionId = item.optString("deletionId");
            new AlertDialog.Builder(activity).setTitle("恢复记录")
              .setMessage("记录：" + item.optString("name") + "\n删除人：" + item.optString("actorName") + "\n删除时间：" + item.optString("deletedAt") + "\n删除原因：" + item.optString("reason") + "\n后台会重新检查当前权限；原件和历史保留。")
              .setNegativeButton("取消", null)
              .setPositiveButton("核对并继续", (ignored, ok) -> {
                if (!sameScope(activity, expected)) { activity.message("原账号或项目已变化，本次未发送。"); return; }
                // The builder re-checks scope, rejects a blank or whitespace-only reason, and
                // sends kind, deletionId and the reason as typed.
                BusinessInputDialog.openBoundAtRevision(activity, "恢复记录", "恢复原因（必填）", "record.restore",
                  deletionId, note -> { if (!sameScope(activity, expected)) throw new Exception("原会话或项目版本已变化，本次未发送。"); if (note.trim().isEmpty()) throw new Exception("请填写恢复原因"); return new JSONObject().put("kind", resourceKind).put("deletionId", deletionId).put("note", note); }, listRevision, expected);
              }).show();
          }).setNegativeButton("关闭", null).show();
      });
    });
  }

  /**
   * Denies an unsupported kind, a null row, a missing session, a project that fails
   * ThreeModuleData.internal, or a project flagged maintenance.
   */
  static boolean allowed(MainActivity activity, String kind, JSONObject row) { String name = kindName(kind); if (name == null || row == null || activity.signedInUser == null || activity.project == null || activity.api.profile == null || !ThreeModuleData.internal(activity.project, activity.signedInUser) || activity.project.optBoolean("maintenance")) return false;
    boolean own = BusinessAccountPolicy.owns(row.optString("creator"), row.optString("custodianId"), activity.signedInUser.optString("id"));
    // Person, template and material records each depend on a single role, and ownership is ignored
    // for them. For the other kinds a manager may delete any row, and others may delete only rows
    // where BusinessAccountPolicy.owns matches their id, given the roles checked below.
    if ("person".equals(kind)) return activity.hasRole("safety");
    if ("template".equals(kind)) return activity.hasRole("template_admin");
    if ("material".equals(kind)) return activity.hasRole("warehouse");
    return activity.hasRole("manager") || (own && activity.hasRole("executor", "template_admin")); }
  /**
   * The row is copied through its JSON text, so the confirmation uses the record as it was when
   * the card was built, together with the boundary captured at that moment.
   */
  static void add(MainActivity activity, LinearLayout card, String kind, JSONObject row) { if (!allowed(activity, kind, row)) return; DeletionBoundary expected; try { expected = capture(activity); } catch (Exception e) { activity.message(e.getMessage()); return; } JSONObject snapshot; try { snapshot = new JSONObject(row.toString()); } catch (Exception e) { activity.message("记录无法固定，请刷新后重新打开。"); return; } activity.button(card, "删除这条记录", () -> { if (!sameScope(activity, expected)) { activity.message("原账号、服务或项目已变化，本次未发送。请重新打开记录。"); return; } confirm(activity, kind, snapshot, expected); }); }
  static void confirm(MainActivity activity, String kind, JSONObject row, DeletionBoundary expected) { if (!sameScope(activity, expected) || !allowed(activity, kind, row)) { activity.message("原项目或权限已变化，本次未发送。请重新读取。"); return; }
    // The confirmation name falls back from name to title, then for a diary to discipline + 施工日志 +
    // date, then to id. For example, a diary row with only discipline X, date D and id 7 requires
    // "X施工日志 D".
    String id = row.optString("id"), projectName = activity.project.optString("name"), recordName = row.optString("name"); if (recordName.isEmpty()) recordName = row.optString("title"); if (recordName.isEmpty() && "diary".equals(kind)) recordName = row.optString("discipline") + "施工日志 " + row.optString("date"); if (recordName.isEmpty()) recordName = row.optString("id");
    EditText nameInput = Ui.input(activity, "输入完整记录名称", false); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("删除记录").setMessage("项目：" + projectName + "\n记录：" + recordName + "\n移出列表、统计和导出；保留原件和审计。已审批/引用记录仍受原流程限制。").setView(nameInput).setPositiveButton("核对并继续", null).setNegativeButton("取消", null).create();
    // The positive listener is set after show, so a wrong name or a changed scope marks the field
    // with an error and keeps the dialog open. The match is exact with no trimming, the same name
    // is sent as confirm, and deletion is bound to the revision captured when the card was built.
    String requiredName = recordName; dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> { if (!sameScope(activity, expected) || !allowed(activity, kind, row)) { nameInput.setError("原账号、服务、项目或写入状态已变化，本次未发送。"); return; } if (!requiredName.equals(nameInput.getText().toString())) { nameInput.setError("确认名称不符"); return; } dialog.dismiss(); BusinessInputDialog.openBoundAtRevision(activity, "删除记录", "删除原因（必填）", "record.delete", id, reason -> { if (!sameScope(activity, expected) || !allowed(activity, kind, row)) throw new Exception("原账号、服务、项目或写入状态已变化，本次未发送。"); if (reason.trim().isEmpty()) throw new Exception("请填写删除原因"); return new JSONObject().put("kind", kind).put("id", id).put("confirm", requiredName).put("note", reason); }, expected.revision, expected); })); dialog.show(); }
}
