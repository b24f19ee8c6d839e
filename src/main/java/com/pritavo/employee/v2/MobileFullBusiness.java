/*
 * Builds the mobile screens for project administration, documents, stock and finance on a
 * MainActivity handed to most methods, which carries the loaded project, the signed-in user, the
 * API client and the content view. Each screen clears base.content, then adds texts and buttons
 * whose actions open AlertDialog pickers or chained base.input prompts. Project writes go through
 * command, which posts an action to the project's command endpoint and then reloads the project.
 * Admin, hierarchy and export calls use their own endpoints. Buttons are gated by role, which
 * reads the role list of base.project, and by the signed-in user's admin flag; the screen texts
 * state that the host checks each operation again.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mobile screens for project administration, documents, stock and finance. */
final class MobileFullBusiness {
  /**
   * Sends one project command, then reloads the project. It throws before any request when no
   * project is selected. The body carries the revision of the project as last loaded, a fresh
   * request id, the action name and its payload. The request id is a random UUID with its hyphens
   * removed, so it is 32 hex characters. The reload runs only after api.call returns, so a failing
   * call propagates to the caller and base.project is not reloaded.
   */
  static void command(MainActivity base, String action, JSONObject payload) throws Exception {
    if (base.project == null) throw new Exception("请先选择项目。");
    base.api.call("/api/projects/" + base.project.getString("id") + "/command",
        new JSONObject().put("revision", base.project.getInt("revision"))
            .put("requestId", java.util.UUID.randomUUID().toString().replace("-", ""))
            .put("action", action).put("payload", payload));
    base.loadProject(base.project.getString("id"));
  }

  /**
   * True when the current project's roles array contains at least one of the given names. No
   * project, a missing roles array or an empty argument list all give false. Example: with project
   * roles ["warehouse"], role(base, "warehouse", "manager") matches on the first name and returns
   * true, while role(base, "finance") returns false.
   */
  static boolean role(MainActivity base, String... roles) {
    if (base.project == null) return false;
    JSONArray current = base.project.optJSONArray("roles");
    if (current == null) return false;
    for (int index = 0; index < current.length(); index++) for (String role : roles)
      if (role.equals(current.optString(index))) return true;
    return false;
  }

  /**
   * Rebuilds the content as the administration screen. Accounts without the admin flag get a
   * message, and nothing is fetched for them. The admin and navigation documents are both fetched
   * inside base.run before runOnUiThread builds any view, so every button below can use complete
   * responses. The lambdas keep both objects for the later pickers.
   */
  static void showProjectAdmin(MainActivity base) {
    if (base.signedInUser == null || !base.signedInUser.optBoolean("admin")) {
      base.message("项目与成员管理需要业务管理员权限。");
      return;
    }
    base.run(() -> {
      JSONObject admin = (JSONObject) base.api.call("/api/admin", null);
      JSONObject navigation = (JSONObject) base.api.call("/api/project-navigation", null);
      base.runOnUiThread(() -> {
        base.content.removeAllViews();
        base.text("项目与成员管理");
        base.button(base.content, "账号管理", () -> BusinessAccountManagement.show(base));
        // The subproject button appears only when the host reports the navigation hierarchy as
        // configured; otherwise a text asks for the initial hierarchy setup.
        if (navigation.optBoolean("configured"))
          base.button(base.content, "在专业大类下新建小项目",
              () -> chooseSubprojectParent(base, admin, navigation));
        else base.text("项目部和土建、机电、矿建层级尚未配置完成，请先由主机管理员完成初始层级配置。");
        if (base.project != null) {
          // The project id and name are captured here, so the rename and delete dialogs act on the
          // project shown on this screen even if base.project is replaced before a button is
          // pressed.
          JSONObject project = base.project;
          String projectId = project.optString("id");
          String currentName = project.optString("name");
          base.text("当前项目：" + currentName);
          base.button(base.content, "当前项目改名",
              () -> BusinessInputDialog.openAdmin(base, "项目改名",
                  "当前项目：" + currentName + "；请输入新名称。", "project.rename", projectId,
                  newName -> {
                    // A blank name throws and nothing is sent; the old name travels as
                    // expectedName next to the trimmed new name.
                    if (newName.trim().isEmpty()) throw new Exception("请填写项目名称。");
                    return new JSONObject().put("action", "project.rename").put("id", projectId)
                        .put("expectedName", currentName).put("name", newName.trim());
                  }, () -> base.run(() -> base.loadProject(projectId))));
          base.button(base.content, "受控删除当前项目",
              () -> BusinessInputDialog.openAdmin(base, "受控删除项目",
                  "请键入当前项目名称以确认（" + currentName + "）；主机仍核对是否为空项目。",
                  "project.delete-empty", projectId, typed -> {
                    // The typed confirmation must equal the current name after trimming. For a
                    // project named Site A, typing " Site A " passes and "Site" throws, so the
                    // delete request is never built.
                    if (!typed.trim().equals(currentName)) throw new Exception("确认名称与当前项目名称不同，未发送。");
                    return new JSONObject().put("action", "project.delete-empty").put("id", projectId)
                        .put("expectedName", currentName).put("confirm", typed.trim());
                  }, base::welcome));
          // This button is added only inside the base.project != null branch, which is what lets
          // showRolePicker read base.project without a check.
          base.button(base.content, "设置当前项目成员角色",
              () -> chooseAdminUser(base, admin));
        }
        // Every project listed by the admin response is shown as plain text; the list itself has
        // no actions.
        JSONArray projects = admin.optJSONArray("projects");
        if (projects != null) for (int index = 0; index < projects.length(); index++)
          base.text("项目：" + projects.optJSONObject(index).optString("name"));
        base.text("成员角色由主机统一保存；财务角色需同时选择财务人员或项目经理，甲方角色不可与施工方角色混选。");
        base.button(base.content, "返回项目", () -> showProjectBoard(base));
      });
    });
  }

  /**
   * Offers the active accounts from the admin response for role assignment. Users with no active
   * flag count as active. labels and choices are filled in step, so the dialog's tapped index
   * selects the matching user object. A missing or empty users array stops with a message; if
   * every user is inactive, the dialog opens with no items.
   */
  static void chooseAdminUser(MainActivity base, JSONObject admin) {
    JSONArray users = admin.optJSONArray("users");
    if (users == null || users.length() == 0) {
      base.message("没有可设置的账号。");
      return;
    }
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    java.util.ArrayList<JSONObject> choices = new java.util.ArrayList<>();
    for (int index = 0; index < users.length(); index++) {
      JSONObject user = users.optJSONObject(index);
      if (user == null || !user.optBoolean("active", true)) continue;
      choices.add(user);
      labels.add(user.optString("username") + " · " + user.optString("name"));
    }
    new AlertDialog.Builder(base).setTitle("选择成员账号")
        .setItems(labels.toArray(new String[0]), (dialog, index) ->
            showRolePicker(base, admin, choices.get(index)))
        .setNegativeButton("取消", null).show();
  }

  /**
   * Lets the admin tick the project roles of one user and saves them with member.set. Role ids
   * come from the admin role catalogue. The initial ticks come from membership rows whose
   * project_id and user_id match the current project and this user. A missing catalogue stops with
   * a message.
   */
  static void showRolePicker(MainActivity base, JSONObject admin, JSONObject user) {
    JSONArray roles = admin.optJSONArray("roles");
    JSONArray existing = admin.optJSONArray("memberships");
    if (roles == null) {
      base.message("主机未返回角色目录。");
      return;
    }
    java.util.ArrayList<String> roleIds = new java.util.ArrayList<>();
    for (int index = 0; index < roles.length(); index++) roleIds.add(roles.optString(index));
    String projectId = base.project.optString("id");
    // The multi-choice dialog and the save handler share the selected array: the listener writes
    // each toggle into it, and the save handler reads it back.
    boolean[] selected = new boolean[roleIds.size()];
    if (existing != null) for (int index = 0; index < existing.length(); index++) {
      JSONObject member = existing.optJSONObject(index);
      if (member == null || !base.project.optString("id").equals(member.optString("project_id"))
          || !user.optString("id").equals(member.optString("user_id"))) continue;
      JSONArray memberRoles = member.optJSONArray("roles");
      for (int role = 0; role < roleIds.size(); role++)
        for (int item = 0; memberRoles != null && item < memberRoles.length(); item++)
          if (roleIds.get(role).equals(memberRoles.optString(item))) selected[role] = true;
    }
    // expectedRoles is built from the initial ticks before the dialog opens, so it keeps the roles
    // as loaded even after the user toggles items; both it and the new list are sent. Example:
    // with catalogue [manager, finance] and an existing membership [finance], selected starts as
    // {false, true} and expectedRoles is [finance].
    JSONArray expectedRoles = new JSONArray();
    for (int index = 0; index < roleIds.size(); index++)
      if (selected[index]) expectedRoles.put(roleIds.get(index));
    new AlertDialog.Builder(base)
        .setTitle("设置 " + user.optString("name") + " 的项目角色")
        .setMultiChoiceItems(roleIds.toArray(new String[0]), selected,
            (dialog, which, checked) -> selected[which] = checked)
        .setPositiveButton("保存", (dialog, which) -> {
          // Rebuilds the role list from the current ticks, in catalogue order.
          JSONArray next = new JSONArray();
          for (int index = 0; index < roleIds.size(); index++)
            if (selected[index]) next.put(roleIds.get(index));
          // An empty selection is refused with a message and no request is sent; the dialog has
          // already closed, so the admin must reopen the picker.
          if (next.length() == 0) {
            base.message("至少保留一个项目角色；如需移出项目请使用成员移除。 ");
            return;
          }
          base.run(() -> {
            base.api.call("/api/admin", new JSONObject().put("action", "member.set")
                .put("project", projectId).put("user", user.getString("id"))
                .put("roles", next).put("expectedRoles", expectedRoles));
            // The reload uses base.project at save time, whereas the request uses the projectId
            // captured when the picker opened.
            base.loadProject(base.project.getString("id"));
            base.message("成员角色已由主机保存并记录。 ");
          });
        }).setNegativeButton("取消", null).show();
  }

  static void showDocuments(MainActivity base) { ThreeModuleScreens.documents(base); }

  /**
   * Rebuilds the content with templates, document copies and library entries read from the
   * project's data object. Without a data object it shows only an empty notice and a back button.
   * Editing is gated per section by role: template_admin for templates, manager or executor for
   * revising archived copies, and manager, executor or template_admin for library entries.
   * Creating a library entry has no role check on this screen.
   */
  static void legacyShowDocuments(MainActivity base) {
    base.content.removeAllViews();
    base.text("资料与专业资料库");
    JSONObject data = base.project.optJSONObject("data");
    if (data == null) {
      base.text("当前项目尚无资料。");
      base.button(base.content, "返回项目", () -> showProjectBoard(base));
      return;
    }
    JSONArray docs = data.optJSONArray("documents");
    JSONArray libs = data.optJSONArray("library");
    JSONArray templates = data.optJSONArray("templates");
    base.text("资料模板");
    if (role(base, "template_admin")) {
      // Template creation chains two text prompts and a discipline picker. The command is sent
      // only after a discipline is tapped, with the trimmed name and purpose, the tapped label and
      // an empty fields object.
      base.button(base.content, "新建模板草稿", () -> base.input("新建资料模板", "模板名称",
          false, name -> {
            if (name.trim().isEmpty()) throw new Exception("请填写模板名称。");
            base.input("新建资料模板", "模板用途", false, purpose -> {
              if (purpose.trim().isEmpty()) throw new Exception("请填写模板用途。");
              // The discipline sent is the label itself, looked up by the tapped index.
              String[] labels = {"土建", "矿建", "机电", "通用"};
              new AlertDialog.Builder(base).setTitle("选择模板专业")
                  .setItems(labels, (dialog, index) -> base.run(() -> {
                    command(base, "template.create", new JSONObject().put("name", name.trim())
                        .put("purpose", purpose.trim()).put("discipline", labels[index])
                        .put("fields", new JSONObject()));
                    base.message("模板草稿已建立；发布前请填写内容。");
                  })).setNegativeButton("取消", null).show();
            });
          }));
    }
    if (templates == null || templates.length() == 0) base.text("暂无资料模板。");
    else for (int index = 0; index < templates.length(); index++) {
      JSONObject template = templates.optJSONObject(index);
      if (template == null) continue;
      base.text("模板：" + template.optString("name") + " · " + template.optString("discipline")
          + " · " + (template.optBoolean("active") ? "已发布" : "未发布/已停用"));
      base.button(base.content, "查看模板版本 · " + template.optString("name"),
          () -> showRecordVersions(base, template));
      if (role(base, "template_admin")) {
        base.button(base.content, "编辑下一版模板说明 · " + template.optString("name"),
            () -> base.input("编辑模板草稿", "内容说明", false, description -> base.run(() -> {
              // Starts from a copy of the draft's fields, made by reparsing their JSON text, so
              // adding the description key leaves the template object held by this screen
              // unchanged. A missing draft or fields object starts from an empty object.
              JSONObject draft = template.optJSONObject("draft");
              JSONObject fields = draft == null || draft.optJSONObject("fields") == null
                  ? new JSONObject() : new JSONObject(draft.optJSONObject("fields").toString());
              command(base, "template.save", new JSONObject().put("id", template.getString("id"))
                  .put("fields", fields.put("内容说明", description)));
              base.message("模板草稿已保存；发布后才供资料副本使用。");
            })));
        base.button(base.content, "发布模板版本 · " + template.optString("name"),
            () -> base.input("发布模板版本", "发布说明", false, note -> {
              // A blank release note throws before any request; publishing sends only the template
              // id and the note.
              if (note.trim().isEmpty()) throw new Exception("请填写发布说明。");
              base.run(() -> {
                command(base, "template.publish", new JSONObject()
                    .put("id", template.getString("id")).put("note", note.trim()));
                base.message("模板新版本已发布，既有资料副本不会改变。");
              });
            }));
      }
    }
    base.button(base.content, "新建专业资料", () -> base.input("新建专业资料", "资料名称",
        false, name -> {
          if (name.trim().isEmpty()) throw new Exception("请填写资料名称。");
          // A library entry made here always gets discipline 通用 and a fixed description field;
          // only the name comes from the user.
          base.run(() -> command(base, "library.create", new JSONObject()
              .put("name", name.trim()).put("discipline", "通用")
              .put("fields", new JSONObject().put("内容说明", "手机端创建"))));
        }));
    base.text("资料副本");
    if (docs == null || docs.length() == 0) base.text("暂无资料副本。");
    else for (int index = 0; index < docs.length(); index++) {
      JSONObject document = docs.optJSONObject(index);
      if (document == null) continue;
      base.text("资料副本：" + document.optString("name") + " · " + document.optString("status"));
      base.button(base.content, "查看版本与操作历史 · " + document.optString("name"),
          () -> showRecordVersions(base, document));
      // Revision is offered only for copies whose status is archived, and only to manager or
      // executor.
      if ("archived".equals(document.optString("status")) && role(base, "manager", "executor"))
        base.button(base.content, "发起修订 · " + document.optString("name"),
            () -> base.input("发起资料修订", "修订原因（事项须处于待办或进行中）", false,
                reason -> {
                  if (reason.trim().isEmpty()) throw new Exception("请填写修订原因。");
                  base.run(() -> {
                    command(base, "document.revise", new JSONObject()
                        .put("id", document.getString("id")).put("note", reason.trim()));
                    base.message("修订已发起；历史版本保留。");
                  });
                }));
    }
    if (libs != null) for (int index = 0; index < libs.length(); index++) {
      JSONObject library = libs.optJSONObject(index);
      if (library == null) continue;
      base.text("专业资料：" + library.optString("name") + " · " + library.optString("discipline"));
      if (role(base, "manager", "executor", "template_admin")) {
        base.button(base.content, "编辑资料说明 · " + library.optString("name"),
            () -> base.input("编辑专业资料", "资料说明", false,
                description -> base.run(() -> command(base, "library.save", new JSONObject()
                    .put("id", library.getString("id")).put("fields",
                        new JSONObject().put("内容说明", description))))));
        // Attachments go through base.pickAttachment with the library kind and the entry's id.
        base.button(base.content, "追加原始附件 · " + library.optString("name"),
            () -> base.pickAttachment("library", library.optString("id")));
      }
    }
    base.button(base.content, "返回项目", () -> showProjectBoard(base));
  }

  /** Shows the version records and the operation history of an entry in one dialog. */
  static void showRecordVersions(MainActivity base, JSONObject entry) {
    // Builds one text block: a line per version snapshot, then a line per history item. Null
    // elements in either array are skipped.
    StringBuilder message = new StringBuilder();
    JSONArray revisions = entry.optJSONArray("versions");
    JSONArray history = entry.optJSONArray("history");
    if (revisions != null) for (int index = 0; index < revisions.length(); index++) {
      JSONObject snapshot = revisions.optJSONObject(index);
      if (snapshot == null) continue;
      // A snapshot without n falls back to its 1-based position, so a third element with no n
      // prints as 版本 3.
      message.append("版本 ").append(snapshot.optInt("n", index + 1)).append(" · ")
          .append(snapshot.optString("at")).append("\n");
    }
    if (history != null) for (int index = 0; index < history.length(); index++) {
      JSONObject item = history.optJSONObject(index);
      if (item == null) continue;
      message.append(item.optString("at")).append(" · ").append(item.optString("action"))
          .append(" · ").append(item.optString("note")).append("\n");
    }
    // When neither array adds a line, the dialog shows a fixed no-history text instead of an empty
    // message.
    new AlertDialog.Builder(base).setTitle(entry.optString("name") + " · 版本与操作历史")
        .setMessage(message.length() == 0 ? "暂无历史版本记录。" : message.toString())
        .setPositiveButton("关闭", null).show();
  }

  static void showStock(MainActivity base) { ThreeModuleScreens.stock(base); }

  /**
   * Reads materials and stock slips from the project data and warehouse records from the project's
   * catalogs. The registration, return, creation and export buttons require warehouse or manager.
   * The five list buttons are shown to everyone; they pass the same arrays and differ only in
   * mode.
   */
  static void legacyShowStock(MainActivity base) {
    base.content.removeAllViews();
    base.text("物资与库存");
    JSONObject data = base.project.optJSONObject("data");
    JSONArray materials = data.optJSONArray("materials");
    JSONArray stockDocuments = data.optJSONArray("stockDocuments");
    JSONObject catalogs = base.project.optJSONObject("catalogs");
    JSONArray warehouses = catalogs == null ? null : catalogs.optJSONArray("warehouseRecords");
    if (role(base, "warehouse", "manager")) {
      base.button(base.content, "登记入库／出库／领用单", () ->
          registerStock(base, warehouses, materials));
      base.button(base.content, "登记退料", () -> registerReturn(base, stockDocuments));
      base.button(base.content, "建立库房", () -> createWarehouse(base));
      // Material creation is offered only once at least one warehouse record exists, because it
      // starts with a warehouse pick.
      if (warehouses != null && warehouses.length() > 0)
        base.button(base.content, "建立物资", () -> createMaterial(base, warehouses));
    }
    base.button(base.content, "当前库存", () -> stockList(base, materials, stockDocuments, "balance"));
    base.button(base.content, "全部出入库记录", () -> stockList(base, materials, stockDocuments, "all"));
    base.button(base.content, "入库记录", () -> stockList(base, materials, stockDocuments, "in"));
    base.button(base.content, "出库／领用记录", () -> stockList(base, materials, stockDocuments, "out"));
    base.button(base.content, "退料记录", () -> stockList(base, materials, stockDocuments, "return"));
    if (role(base, "warehouse", "manager"))
      base.button(base.content, "导出当前筛选范围", () -> exportStock(base, "all"));
    base.button(base.content, "返回项目", () -> showProjectBoard(base));
  }

  /**
   * Rebuilds the content as either a balance list (mode balance) or a slip list filtered by type.
   * In the slip views, in and return show only slips of that type, out shows both out and labor
   * slips, and all shows every slip. Any other mode also shows every slip, but under the outbound
   * heading.
   */
  static void stockList(MainActivity base, JSONArray materials, JSONArray documents,
                          String mode) {
    base.content.removeAllViews();
    if ("balance".equals(mode)) {
      base.text("当前库存（按物资、规格、单位分列）");
      if (materials != null) for (int index = 0; index < materials.length(); index++) {
        JSONObject material = materials.optJSONObject(index);
        // Balances are divided by 1000 for display, so a stored balance of 12500 with unit 件
        // prints as 12.5件.
        base.text(material.optString("name") + " · " + material.optString("spec")
            + " · " + material.optLong("balance") / 1000.0 + material.optString("unit"));
      }
    } else {
      base.text("all".equals(mode) ? "全部出入库记录" : "in".equals(mode) ? "入库记录"
          : "return".equals(mode) ? "退料记录" : "出库／领用记录");
      if (documents != null) for (int index = 0; index < documents.length(); index++) {
        JSONObject document = documents.optJSONObject(index);
        String type = document.optString("type");
        if ("in".equals(mode) && !"in".equals(type)) continue;
        if ("out".equals(mode) && !"out".equals(type) && !"labor".equals(type)) continue;
        if ("return".equals(mode) && !"return".equals(type)) continue;
        base.text(document.optString("date") + " · " + document.optString("number")
            + " · " + document.optString("warehouseName") + " · "
            + document.optString("handler") + (document.has("reversalOf") ? " · 冲销单" : ""));
        // Reversal is offered only for slips that are not themselves a reversal and have not
        // already been reversed, and only to warehouse or manager.
        if (role(base, "warehouse", "manager") && !document.has("reversalOf")
            && !document.has("reversedBy"))
          base.button(base.content, "冲销 " + document.optString("number"),
              () -> reverseStock(base, document));
      }
      if (role(base, "warehouse", "manager"))
        base.button(base.content, "导出此视图", () -> exportStock(base, mode));
    }
    // Going back goes through showStock, so the list is rebuilt from the project as currently
    // loaded.
    base.button(base.content, "返回库存", () -> showStock(base));
  }

  /**
   * Asks for a name and sends stock.warehouse.create; a blank name throws and sends nothing.
   */
  static void createWarehouse(MainActivity base) {
    base.input("建立库房", "库房名称", false, name -> {
      if (name.trim().isEmpty()) throw new Exception("请填写库房名称。 ");
      base.run(() -> command(base, "stock.warehouse.create",
          new JSONObject().put("name", name.trim())));
    });
  }

  /**
   * Picks an active warehouse first, then asks for a name. The material is created with unit 件, an
   * empty spec and the chosen warehouse id.
   */
  static void createMaterial(MainActivity base, JSONArray warehouses) {
    chooseWarehouse(base, warehouses, "选择启用库房", warehouse -> base.input("建立物资", "物资名称",
        false, name -> {
          if (name.trim().isEmpty()) throw new Exception("请填写物资名称。 ");
          base.run(() -> command(base, "material.create", new JSONObject()
              .put("name", name.trim()).put("unit", "件").put("spec", "")
              .put("warehouse", warehouse)));
        }));
  }

  /**
   * Needs at least one warehouse record and one material; otherwise only a message is shown and no
   * picker opens.
   */
  static void registerStock(MainActivity base, JSONArray warehouses, JSONArray materials) {
    if (warehouses == null || materials == null || warehouses.length() == 0
        || materials.length() == 0) {
      base.message("请先建立启用库房和物资后再登记单据。 ");
      return;
    }
    chooseWarehouse(base, warehouses, "选择库房", warehouse -> {
      java.util.ArrayList<String> labels = new java.util.ArrayList<>(
          java.util.Arrays.asList("入库", "出库", "领用（按出库登记）"));
      // Choices map to slip types by index. Index 0 is in, and both 1 (outbound) and 2
      // (requisition) are sent as out.
      new AlertDialog.Builder(base).setTitle("选择单据类型")
          .setItems(labels.toArray(new String[0]), (dialog, kind) -> stockForm(base,
              warehouse, kind == 0 ? "in" : "out", materials)).show();
    });
  }

  /**
   * Asks for a mandatory reason and sends stock.reverse for the whole slip.
   */
  static void reverseStock(MainActivity base, JSONObject document) {
    base.input("整单冲销", "冲销原因", false, reason -> {
      if (reason.trim().isEmpty()) throw new Exception("必须填写冲销原因。 ");
      base.run(() -> command(base, "stock.reverse", new JSONObject()
          .put("id", document.getString("id")).put("note", reason.trim())));
    });
  }

  /**
   * Lists only materials assigned to the chosen warehouse, keeping available and labels aligned so
   * the tapped index selects the material. After a pick, four prompts follow in order: quantity,
   * handler, confirmer and an optional note. The quantity is checked only inside the last prompt's
   * callback, so an invalid quantity is reported after all four answers have been entered.
   */
  static void stockForm(MainActivity base, String warehouse, String type, JSONArray materials) {
    java.util.ArrayList<JSONObject> available = new java.util.ArrayList<>();
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    for (int index = 0; index < materials.length(); index++) {
      JSONObject material = materials.optJSONObject(index);
      if (material == null || !warehouse.equals(material.optString("warehouse"))) continue;
      available.add(material);
      labels.add(material.optString("name") + " · " + material.optString("spec") + " · 库存 "
          + material.optLong("balance") / 1000.0 + material.optString("unit"));
    }
    // A warehouse with no materials assigned to it stops here with a message, before the picker.
    if (available.isEmpty()) { base.message("所选库房没有可用物资。 "); return; }
    new AlertDialog.Builder(base).setTitle("选择物资").setItems(
        labels.toArray(new String[0]), (dialog, which) -> base.input(
            "登记" + ("in".equals(type) ? "入库" : "出库／领用") + "单", "数量", false,
            quantity -> base.input("登记单据", "经办人姓名", false, handler ->
                base.input("登记单据", "确认人姓名", false, confirmer ->
                    base.input("登记单据", "备注（可留空）", false, note -> {
                      // Accepts one to seven digits with an optional fraction of one to three
                      // digits. For example, 12 and 1234567.125 pass, while 12.3456, -1, 1e3 and
                      // 1,000 fail. The quantity is then sent as the entered string.
                      if (!quantity.matches("^\\d{1,7}(\\.\\d{1,3})?$"))
                        throw new Exception("数量必须是正数，最多三位小数。 ");
                      // Today's date is formatted as yyyy-MM-dd with the root locale, so the
                      // digits stay ASCII whatever the device locale is.
                      String date = new java.text.SimpleDateFormat("yyyy-MM-dd",
                          java.util.Locale.ROOT).format(new java.util.Date());
                      // Each slip created here carries exactly one item line: the picked
                      // material's id and the entered quantity.
                      base.run(() -> command(base, "stock.create", new JSONObject()
                          .put("type", type).put("warehouse", warehouse).put("date", date)
                          .put("handler", handler.trim()).put("confirmer", confirmer.trim())
                          .put("note", note.trim())
                          .put("items", new JSONArray().put(new JSONObject()
                              .put("material", available.get(which).getString("id"))
                              .put("quantity", quantity)))));
                    }))))).show();
  }

  /** Lists the valid outbound or requisition slips from which material can be returned. */
  static void registerReturn(MainActivity base, JSONArray documents) {
    // Reversal slips and slips already reversed are left out. A null element gets an empty kind
    // and is skipped by the type test.
    java.util.ArrayList<JSONObject> available = new java.util.ArrayList<>();
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    for (int index = 0; documents != null && index < documents.length(); index++) {
      JSONObject document = documents.optJSONObject(index);
      String kind = document == null ? "" : document.optString("type");
      if (!("out".equals(kind) || "labor".equals(kind)) || document.has("reversalOf")
          || document.has("reversedBy")) continue;
      available.add(document);
      labels.add(document.optString("number") + " · " + document.optString("date")
          + " · " + document.optString("handler"));
    }
    if (available.isEmpty()) { base.message("没有可退料的有效出库或领用单。 "); return; }
    new AlertDialog.Builder(base).setTitle("选择原领用单").setItems(labels.toArray(new String[0]),
        (dialog, index) -> chooseReturnItem(base, available.get(index)))
        .setNegativeButton("取消", null).show();
  }

  /**
   * Labels every item line of the chosen slip with its original quantity divided by 1000, so 2500
   * shows as 原领用 2.5. The tapped item object goes to the return form.
   */
  static void chooseReturnItem(MainActivity base, JSONObject document) {
    JSONArray items = document.optJSONArray("items");
    if (items == null || items.length() == 0) { base.message("原领用单没有可退料物资。 "); return; }
    String[] labels = new String[items.length()];
    for (int index = 0; index < labels.length; index++) {
      JSONObject item = items.optJSONObject(index);
      labels[index] = item.optString("name") + " · " + item.optString("spec")
          + " · 原领用 " + item.optLong("quantity") / 1000.0 + item.optString("unit");
    }
    new AlertDialog.Builder(base).setTitle("选择退料物资").setItems(labels,
        (dialog, index) -> returnStockForm(base, document, items.optJSONObject(index)))
        .setNegativeButton("取消", null).show();
  }

  /**
   * Starts the return prompt chain. returnHandler, returnConfirmer and returnReason each ask one
   * question and pass all earlier answers on to the next step.
   */
  static void returnStockForm(MainActivity base, JSONObject document, JSONObject item) {
    base.input("登记退料", "数量", false, quantity ->
        returnHandler(base, document, item, quantity));
  }

  static void returnHandler(MainActivity base, JSONObject document, JSONObject item,
                            String quantity) {
    base.input("登记退料", "退料经办人", false, handler ->
        returnConfirmer(base, document, item, quantity, handler));
  }

  static void returnConfirmer(MainActivity base, JSONObject document, JSONObject item,
                              String quantity, String handler) {
    base.input("登记退料", "接收确认人", false, confirmer ->
        returnReason(base, document, item, quantity, handler, confirmer));
  }

  static void returnReason(MainActivity base, JSONObject document, JSONObject item,
      String quantity, String handler, String confirmer) {
    base.input("登记退料", "退料原因", false, reason -> {
      // The quantity follows the same rule as in stockForm and is checked only at this last step.
      if (!quantity.matches("^\\d{1,7}(\\.\\d{1,3})?$"))
        throw new Exception("数量必须是正数，最多三位小数。 ");
      String date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
          .format(new java.util.Date());
      // The return slip is tied to the original slip by returnOf and uses the original slip's
      // warehouse. The material id comes from the item's material field, not from an id of the
      // item line.
      base.run(() -> command(base, "stock.create", new JSONObject().put("type", "return")
          .put("returnOf", document.getString("id")).put("warehouse", document.optString("warehouse"))
          .put("date", date).put("handler", handler.trim()).put("confirmer", confirmer.trim())
          .put("note", reason.trim()).put("items", new JSONArray().put(new JSONObject()
              .put("material", item.getString("material")).put("quantity", quantity)))));
    });
  }

  /**
   * Shows the active warehouse records by name and passes the chosen id to action. Records with no
   * active flag count as active. records must be non-null, and both callers check that first.
   * Exceptions from action are shown as a 未完成 message rather than escaping the click handler.
   */
  static void chooseWarehouse(MainActivity base, JSONArray records, String title,
                               MainActivity.Value action) {
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    java.util.ArrayList<String> ids = new java.util.ArrayList<>();
    for (int index = 0; index < records.length(); index++) {
      JSONObject warehouse = records.optJSONObject(index);
      if (warehouse == null || !warehouse.optBoolean("active", true)) continue;
      labels.add(warehouse.optString("name"));
      ids.add(warehouse.optString("id"));
    }
    if (labels.isEmpty()) { base.message("没有启用中的库房。"); return; }
    new AlertDialog.Builder(base).setTitle(title)
        .setItems(labels.toArray(new String[0]), (dialog, index) -> {
          try { action.use(ids.get(index)); } catch (Exception error) {
            base.message("未完成：" + error.getMessage());
          }
        }).setNegativeButton("取消", null).show();
  }

  /**
   * Checks the warehouse or manager role, then maps mode to the export type: in, out and return
   * pass through, and anything else, including balance, becomes all. Example: mode out requests
   * &type=out, and mode balance requests &type=all. The CSV bytes and a dated file name are stored
   * on base before the system create-document picker is launched.
   */
  static void exportStock(MainActivity base, String mode) {
    if (!role(base, "warehouse", "manager")) {
      base.message("当前账号没有库存导出权限。 ");
      return;
    }
    String type = "in".equals(mode) ? "in" : "out".equals(mode) ? "out"
        : "return".equals(mode) ? "return" : "all";
    base.run(() -> {
      base.pendingDownload = base.api.bytes("/api/projects/" + base.project.getString("id")
          + "/export?format=csv&kind=stock&type=" + type, "GET", null);
      base.downloadName = "库存记录-" + new java.text.SimpleDateFormat("yyyyMMdd",
          java.util.Locale.ROOT).format(new java.util.Date()) + ".csv";
      base.runOnUiThread(() -> {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/csv");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, base.downloadName);
        // MainActivity.SAVE is the request code this create-document request is started with.
        base.startActivityForResult(intent, MainActivity.SAVE);
      });
      base.message("已按当前视图生成完整筛选范围导出，请选择保存位置。 ");
    });
  }

  /**
   * Callback receiving one chosen JSON entry. It may throw, and the pickers below catch such
   * failures and show them as a message.
   */
  interface EntryValue { void use(JSONObject entry) throws Exception; }

  /**
   * Lists entries whose status equals the given status, labelled by draft name or a generic label.
   * entries must be non-null, and action failures become a 未完成 message.
   */
  static void chooseEntry(MainActivity base, JSONArray entries, String status,
      EntryValue action) {
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    java.util.ArrayList<JSONObject> editable = new java.util.ArrayList<>();
    for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.optJSONObject(index);
      if (entry == null || !status.equals(entry.optString("status"))) continue;
      JSONObject draft = entry.optJSONObject("draft");
      labels.add((draft == null ? "财务单据" : draft.optString("name")) + " · " + status);
      editable.add(entry);
    }
    if (editable.isEmpty()) { base.message("当前没有可办理的财务单据。"); return; }
    new AlertDialog.Builder(base).setTitle("选择财务单据").setItems(
        labels.toArray(new String[0]), (dialog, index) -> {
          try { action.use(editable.get(index)); } catch (Exception error) {
            base.message("未完成：" + error.getMessage());
          }
        }).setNegativeButton("取消", null).show();
  }

  /**
   * Selects the 单据 bottom tab and rebuilds the finance workspace. Without a finance object in the
   * project data, it shows the published summary when MainActivity has one, or else a
   * no-permission notice. Buttons are gated by role: attachments for manager or any finance role,
   * new expense for finance_entry, finance or manager, publishing only when both finance_publish
   * and allocation_view hold, and export for finance_export.
   */
  static void showFinance(MainActivity base) {
    base.selectBottom("单据");
    base.content.removeAllViews();
    base.text("财务核算");
    JSONObject data = base.project.optJSONObject("data");
    JSONObject finance = data == null ? null : data.optJSONObject("finance");
    if (finance == null) {
      if (base.hasFinanceSummary()) base.showPublishedSummary();
      else {
        base.text("当前项目没有财务权限。");
        base.button(base.content, "返回项目", () -> showProjectBoard(base));
      }
      return;
    }
    if (role(base, "manager", "finance", "budgeter", "cashier", "finance_entry"))
      base.button(base.content, "财务单据附件", () -> financeAttachments(base));
    if (role(base, "finance_entry", "finance", "manager"))
      base.button(base.content, "新建费用草稿", () -> newExpenseDraft(base));
    JSONArray entries = finance.optJSONArray("entries");
    // Entries are listed here as plain text only; the clickable list is in showFinanceEntries.
    if (entries != null) for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.optJSONObject(index);
      if (entry == null) continue;
      JSONObject draft = entry.optJSONObject("draft");
      base.text((draft == null ? "财务单据" : draft.optString("name")) + " · "
          + entry.optString("status"));
    }
    // The receipt tools read stock slips and receipts from the same data object.
    financeReceiptTools(base, data);
    if (role(base, "finance_publish") && role(base, "allocation_view"))
      base.button(base.content, "发布财务摘要", () -> showPublication(base));
    if (role(base, "finance_export"))
      base.button(base.content, "导出授权财务明细", () -> exportFinance(base));
    base.text("查看、经办、复核、发布和导出由主机接口分别核验；未授权操作不会因本页面存在而被允许。");
    base.button(base.content, "返回项目", () -> showProjectBoard(base));
  }

  /** Picks the discipline node under which a new subproject is created. */
  static void chooseSubprojectParent(MainActivity base, JSONObject admin, JSONObject navigation) {
    // Collects the nodes at discipline level. Exactly three are required, so both two and four
    // discipline nodes stop with a message.
    JSONArray nodes = navigation.optJSONArray("nodes");
    java.util.ArrayList<JSONObject> disciplines = new java.util.ArrayList<>();
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    for (int index = 0; nodes != null && index < nodes.length(); index++) {
      JSONObject node = nodes.optJSONObject(index);
      if (node == null || !"discipline".equals(node.optString("level"))) continue;
      disciplines.add(node); labels.add(node.optString("name"));
    }
    if (disciplines.size() != 3) { base.message("专业大类不完整，暂不能新建小项目。"); return; }
    new AlertDialog.Builder(base).setTitle("选择小项目所属大类")
        .setItems(labels.toArray(new String[0]), (dialog, which) ->
            chooseSubprojectLead(base, admin, disciplines.get(which)))
        .setNegativeButton("取消", null).show();
  }

  /**
   * Any active account can be picked as lead. An admin input dialog then asks for the name and
   * sends project.create-subproject with the discipline id as parentId and the lead's id as
   * leadUserId. The final callback reopens the admin screen, which fetches both admin documents
   * again.
   */
  static void chooseSubprojectLead(MainActivity base, JSONObject admin, JSONObject discipline) {
    JSONArray users = admin.optJSONArray("users");
    java.util.ArrayList<JSONObject> leads = new java.util.ArrayList<>();
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    for (int index = 0; users != null && index < users.length(); index++) {
      JSONObject user = users.optJSONObject(index);
      if (user == null || !user.optBoolean("active", true)) continue;
      leads.add(user); labels.add(user.optString("name") + "（" + user.optString("username") + "）");
    }
    if (leads.isEmpty()) { base.message("没有可用的负责人账号。"); return; }
    new AlertDialog.Builder(base).setTitle("选择小项目负责人")
        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
          JSONObject lead = leads.get(which);
          BusinessInputDialog.openAdmin(base, "在" + discipline.optString("name") + "下新建小项目",
              "所属大类：" + discipline.optString("name") + "\n负责人：" + lead.optString("name")
                  + "\n请输入短期工程名称，确认保存后真实建立小项目。",
              "project.create-subproject", discipline.optString("id"), name -> {
                if (name.trim().isEmpty()) throw new Exception("请填写小项目名称。");
                return new JSONObject().put("action", "project.create-subproject")
                    .put("parentId", discipline.getString("id"))
                    .put("leadUserId", lead.getString("id")).put("name", name.trim());
              }, () -> showProjectAdmin(base));
        }).setNegativeButton("取消", null).show();
  }

  /**
   * Shows buttons only for entries the signed-in user can act on. An entry is submittable when the
   * user created it, its status is draft or returned, and the user holds finance_entry, finance or
   * manager. It is reviewable when it has a creator, someone else created it, its status is
   * review, and the user holds finance_review or manager. So no one is offered review of their own
   * entry.
   */
  static void showFinanceTodo(MainActivity base) {
    base.selectBottom("待办");
    base.content.removeAllViews();
    base.heading("财务待办", "只列出当前账号可办理的单据；操作仍由主机核验。");
    JSONObject data = base.project.optJSONObject("data");
    JSONObject finance = data == null ? null : data.optJSONObject("finance");
    if (finance == null) {
      base.text("当前账号没有财务单据权限。");
      return;
    }
    JSONArray entries = finance.optJSONArray("entries");
    // Without a signed-in user the actor is empty, which makes mine false for every entry.
    String actor = base.signedInUser == null ? "" : base.signedInUser.optString("id");
    int visible = 0;
    if (entries != null) for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.optJSONObject(index);
      if (entry == null) continue;
      String status = entry.optString("status");
      String creator = entry.optString("creator");
      JSONObject draft = entry.optJSONObject("draft");
      String name = draft == null ? "财务单据" : draft.optString("name", "财务单据");
      boolean mine = !actor.isEmpty() && actor.equals(creator);
      boolean enter = (mine && ("draft".equals(status) || "returned".equals(status))
          && role(base, "finance_entry", "finance", "manager"));
      boolean review = !creator.isEmpty() && !mine && "review".equals(status)
          && role(base, "finance_review", "manager");
      if (enter) {
        visible += 1;
        base.button(base.content, "提交 · " + name, () -> base.run(() -> command(
            base, "finance.submit", new JSONObject().put("id", entry.getString("id")))));
      }
      if (review) {
        visible += 1;
        // The review dialog splits pass and return into two buttons. Each opens an input command
        // finance.decide carrying the entry id, pass true or false, and the typed note.
        base.button(base.content, "复核 · " + name, () -> new AlertDialog.Builder(base)
            .setTitle("财务复核").setMessage("请选择办理结果，再填写意见并明确确认保存。")
            .setPositiveButton("通过", (dialog, which) -> base.inputCommand("财务复核通过",
                "复核意见", "finance.decide", entry.optString("id"), note -> new JSONObject()
                    .put("id", entry.getString("id")).put("pass", true).put("note", note)))
            .setNegativeButton("退回", (dialog, which) -> base.inputCommand("财务复核退回",
                "复核意见", "finance.decide", entry.optString("id"), note -> new JSONObject()
                    .put("id", entry.getString("id")).put("pass", false).put("note", note)))
            .setNeutralButton("取消", null).show());
      }
    }
    // visible counts the buttons offered; zero gives the empty notice.
    if (visible == 0) base.text("目前没有可办理的财务单据。");
    base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
  }

  /**
   * Shows confirmed allocation reports, but only when the user has allocation_view and the project
   * data has an allocation ledger. Otherwise, and when the ledger holds no reports, a notice and a
   * back button are shown.
   */
  static void showAllocation(MainActivity base) {
    base.selectBottom("核算");
    base.content.removeAllViews();
    base.heading("财务核算", "查看当前项目已确认的核算结果。");
    if (base.hierarchyVisible()) base.button(base.content, "查看分层财务", () -> showHierarchy(base));
    JSONObject data = base.project.optJSONObject("data");
    JSONObject ledger = data == null ? null : data.optJSONObject("allocationLedger");
    if (!role(base, "allocation_view") || ledger == null) {
      base.text("当前账号没有核算结果查看权限，或本项目尚无核算结果。");
      base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
      return;
    }
    JSONArray reports = ledger.optJSONArray("reports");
    if (reports == null || reports.length() == 0) {
      base.text("尚无已确认的核算结果。");
      base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
      return;
    }
    // Walks the reports array from its end, so the last element is listed first. A report without
    // n shows its 1-based position, so the third element prints as 第 3 版.
    for (int index = reports.length() - 1; index >= 0; index--) {
      JSONObject report = reports.optJSONObject(index);
      if (report == null) continue;
      base.text("第 " + report.optInt("n", index + 1) + " 版 · "
          + report.optString("start") + " 至 " + report.optString("end")
          + " · " + report.optString("at"));
    }
    base.text("完整账目和原件请到单据页按权限查看。分层财务按项目部、专业和小项目分别汇总。");
    base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
  }

  /** Lists the finance entries of the current project; each opens its detail view. */
  static void showFinanceEntries(MainActivity base) {
    base.selectBottom("单据");
    base.content.removeAllViews();
    base.heading("财务单据", "按当前项目权限查看单据；待办请到“待办”页办理。");
    if (base.hierarchyVisible()) base.button(base.content, "查看分层财务", () -> showHierarchy(base));
    JSONObject data = base.project.optJSONObject("data");
    JSONObject finance = data == null ? null : data.optJSONObject("finance");
    if (finance == null) {
      base.text("当前账号没有完整财务单据查看权限。");
      base.button(base.content, "返回项目", () -> showProjectBoard(base));
      return;
    }
    JSONArray entries = finance.optJSONArray("entries");
    if (entries == null || entries.length() == 0) base.text("当前项目暂无财务单据。");
    else for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.optJSONObject(index);
      if (entry == null) continue;
      JSONObject draft = entry.optJSONObject("draft");
      // The label joins name, kind, status and amount. A missing draft gives the generic name and
      // an empty amount, for example 财务单据 · expense · draft · .
      String label = (draft == null ? "财务单据" : draft.optString("name", "财务单据"))
          + " · " + entry.optString("kind") + " · " + entry.optString("status")
          + " · " + (draft == null ? "" : draft.optString("amount"));
      base.button(base.content, label, () -> showFinanceEntryDetail(base, entry));
    }
    base.button(base.content, "返回财务工作区", () -> showFinance(base));
  }

  /**
   * Shows kind and status from the entry, and amount, date and note from its draft. These draft
   * fields print empty when there is no draft.
   */
  static void showFinanceEntryDetail(MainActivity base, JSONObject entry) {
    base.content.removeAllViews();
    JSONObject draft = entry.optJSONObject("draft");
    base.heading("财务单据详情",
        draft == null ? "财务单据" : draft.optString("name"));
    base.text("类型：" + entry.optString("kind")
        + "\n状态：" + entry.optString("status")
        + "\n金额：" + (draft == null ? "" : draft.optString("amount"))
        + "\n日期：" + (draft == null ? "" : draft.optString("date"))
        + "\n用途：" + (draft == null ? "" : draft.optString("note")));
    base.button(base.content, "查看本单据附件", () -> openFinanceAttachments(base, entry));
    base.button(base.content, "返回单据列表", () -> showFinanceEntries(base));
  }

  /**
   * Starts the expense chain: name, amount, payee, source number and finally purpose. Each prompt
   * is opened from the previous prompt's callback.
   */
  static void newExpenseDraft(MainActivity base) {
    base.input("新建费用", "单据名称", false, name -> {
      if (name.trim().isEmpty()) throw new Exception("请填写单据名称。 ");
      base.input("新建费用", "金额（元）", false, amount -> expenseParty(base, name, amount));
    });
  }

  /**
   * Validates the amount before the next prompt opens. An unparsable amount such as 12元 is
   * rethrown as 金额格式无效. Values like 0 and -5 parse but fail the positive check, and that exception
   * is not a NumberFormatException, so it propagates unchanged.
   */
  static void expenseParty(MainActivity base, String name, String amount) throws Exception {
    try {
      if (Double.parseDouble(amount) <= 0) throw new Exception("金额必须大于零。");
    } catch (NumberFormatException error) { throw new Exception("金额格式无效。"); }
    base.input("新建费用", "收款方", false, party -> {
      if (party.trim().isEmpty()) throw new Exception("请填写收款方。");
      base.input("新建费用", "业务来源编号", false, source -> {
        if (source.trim().isEmpty()) throw new Exception("请填写来源编号。");
        saveExpense(base, name, amount, party, source);
      });
    });
  }

  /**
   * Builds the finance.save payload for a new expense with today's date, discipline 通用, category
   * 其他 and no files. The prompt repeats the earlier answers as a summary. The amount is sent as
   * the trimmed string, not a number.
   */
  static void saveExpense(MainActivity base, String name, String amount, String party,
      String source) {
    String date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
        .format(new java.util.Date());
    base.inputCommand("新建费用", "用途及超预算说明\n单据："
        + name + "；金额：" + amount + "；收款方：" + party + "；来源：" + source,
        "finance.save", "new", purpose -> {
          if (purpose.trim().isEmpty()) throw new Exception("请填写费用用途。");
          return new JSONObject().put("kind", "expense").put("data", new JSONObject()
              .put("name", name.trim()).put("date", date).put("amount", amount.trim())
              .put("discipline", "通用").put("party", party.trim()).put("category", "其他")
              .put("ref", source.trim()).put("note", purpose.trim())
              .put("overReason", purpose.trim()).put("files", new JSONArray()));
        });
  }

  /**
   * Adds the stock-to-finance receipt buttons and a status line per receipt. The submit button
   * needs warehouse or manager and a stock slips array. With no receipts array the method returns
   * right after that button, so the receive and review buttons and the status list are hidden.
   * Receive offers receipts in submitted status; review offers those in received status.
   */
  static void financeReceiptTools(MainActivity base, JSONObject data) {
    JSONArray receipts = data.optJSONArray("financeReceipts");
    JSONArray stock = data.optJSONArray("stockDocuments");
    if (role(base, "warehouse", "manager") && stock != null)
      base.button(base.content, "提交库存单据给财务接收",
          () -> chooseStockDocument(base, stock, document -> submitReceipt(base, document)));
    if (receipts == null) return;
    if (role(base, "finance_entry", "finance", "budgeter", "cashier"))
      base.button(base.content, "接收待处理库存单据", () -> chooseReceipt(base, receipts, "submitted",
          receipt -> base.run(() -> command(base, "receipt.receive",
              new JSONObject().put("id", receipt.getString("id"))))));
    if (role(base, "finance_review", "manager"))
      base.button(base.content, "复核已接收库存单据", () -> chooseReceipt(base, receipts, "received",
          receipt -> new AlertDialog.Builder(base).setTitle("库存单据复核")
              .setMessage("通过后仅表示单据核对通过，不等于付款。选择结果后填写核对意见并确认保存。")
              .setPositiveButton("通过", (dialog, which) -> base.inputCommand("库存单据复核通过",
                  "核对意见", "receipt.check", receipt.optString("id"),
                  note -> new JSONObject().put("id", receipt.getString("id"))
                      .put("pass", true).put("note", note)))
              .setNegativeButton("退回", (dialog, which) -> base.inputCommand("库存单据复核退回",
                  "核对意见", "receipt.check", receipt.optString("id"),
                  note -> new JSONObject().put("id", receipt.getString("id"))
                      .put("pass", false).put("note", note)))
              .setNeutralButton("取消", null).show()));
    for (int index = 0; index < receipts.length(); index++) {
      JSONObject receipt = receipts.optJSONObject(index);
      if (receipt != null) base.text("库存单据财务协同 · " + receipt.optString("status")
          + " · 来源 " + receipt.optString("source"));
    }
  }

  /**
   * Sends receipt.submit with the stock slip's id as source and a mandatory note.
   */
  static void submitReceipt(MainActivity base, JSONObject document) {
    base.inputCommand("提交财务接收", "提交说明", "receipt.submit",
        document.optString("id"), note -> {
          if (note.trim().isEmpty()) throw new Exception("请填写提交说明。");
          return new JSONObject().put("source", document.getString("id"))
              .put("note", note.trim());
        });
  }

  /**
   * Offers every non-null slip that is not itself a reversal; slips already reversed stay
   * selectable. documents must be non-null, and action failures become a 未完成 message.
   */
  static void chooseStockDocument(MainActivity base, JSONArray documents,
                                  EntryValue action) {
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    java.util.ArrayList<JSONObject> choices = new java.util.ArrayList<>();
    for (int index = 0; index < documents.length(); index++) {
      JSONObject document = documents.optJSONObject(index);
      if (document == null || document.has("reversalOf")) continue;
      choices.add(document);
      labels.add(document.optString("number") + " · " + document.optString("date")
          + " · " + document.optString("warehouseName"));
    }
    if (choices.isEmpty()) { base.message("没有可提交的库存单据。 "); return; }
    new AlertDialog.Builder(base).setTitle("选择库存单据").setItems(
        labels.toArray(new String[0]), (dialog, index) -> {
          try { action.use(choices.get(index)); } catch (Exception error) {
            base.message("未完成：" + error.getMessage());
          }
        }).setNegativeButton("取消", null).show();
  }

  /**
   * Same picker pattern as chooseStockDocument, filtered by exact receipt status.
   */
  static void chooseReceipt(MainActivity base, JSONArray receipts, String status,
                            EntryValue action) {
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    java.util.ArrayList<JSONObject> choices = new java.util.ArrayList<>();
    for (int index = 0; index < receipts.length(); index++) {
      JSONObject receipt = receipts.optJSONObject(index);
      if (receipt == null || !status.equals(receipt.optString("status"))) continue;
      choices.add(receipt);
      labels.add("来源单据 " + receipt.optString("source") + " · " + status);
    }
    if (choices.isEmpty()) { base.message("当前没有可办理的库存财务单据。 "); return; }
    new AlertDialog.Builder(base).setTitle("选择库存财务单据")
        .setItems(labels.toArray(new String[0]), (dialog, index) -> {
          try { action.use(choices.get(index)); } catch (Exception error) {
            base.message("未完成：" + error.getMessage());
          }
        }).setNegativeButton("取消", null).show();
  }

  /**
   * Lists every non-null finance entry and opens the attachment view of the tapped one. It reads
   * the project data object directly, without a null check on it.
   */
  static void financeAttachments(MainActivity base) {
    JSONObject finance = base.project.optJSONObject("data").optJSONObject("finance");
    JSONArray entries = finance == null ? null : finance.optJSONArray("entries");
    if (entries == null || entries.length() == 0) {
      base.message("当前没有可查看的财务单据。");
      return;
    }
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    java.util.ArrayList<JSONObject> choices = new java.util.ArrayList<>();
    for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.optJSONObject(index);
      if (entry == null) continue;
      JSONObject draft = entry.optJSONObject("draft");
      labels.add((draft == null ? "财务单据" : draft.optString("name")) + " · "
          + entry.optString("status"));
      choices.add(entry);
    }
    new AlertDialog.Builder(base).setTitle("选择财务单据").setItems(
        labels.toArray(new String[0]), (dialog, index) ->
            openFinanceAttachments(base, choices.get(index)))
        .setNegativeButton("取消", null).show();
  }

  /**
   * Resolves the entry's attachment ids against the project's file list and shows a download
   * button for each match. Upload and remove buttons are added only when editing is allowed.
   */
  static void openFinanceAttachments(MainActivity base, JSONObject entry) {
    JSONObject draft = entry.optJSONObject("draft");
    JSONArray ids = draft == null ? null : draft.optJSONArray("files");
    JSONArray files = base.project.optJSONArray("files");
    base.content.removeAllViews();
    base.text("财务单据附件 · " + (draft == null ? "单据" : draft.optString("name")));
    base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
    // Editing requires a signed-in user that BusinessAccountPolicy.owns accepts for the entry's
    // creator and custodian, and a status of draft or returned.
    boolean editable = base.signedInUser != null && BusinessAccountPolicy.owns(
        entry.optString("creator"), entry.optString("custodianId"),
        base.signedInUser.optString("id")) && ("draft".equals(entry.optString("status"))
        || "returned".equals(entry.optString("status")));
    base.text("本单据状态：" + entry.optString("status") + "；附件可查看与下载"
        + (editable ? "，并可上传或从当前记录移除。" : "。只有本人处于草稿或退回状态的单据可以增删附件。"));
    int found = 0;
    // Each project file is compared with every id in the draft. A file id listed twice therefore
    // yields two download buttons and counts twice, while ids with no matching file are skipped
    // without notice.
    if (ids != null && files != null) for (int index = 0; index < files.length(); index++) {
      JSONObject file = files.optJSONObject(index);
      for (int cursor = 0; cursor < ids.length(); cursor++)
        if (file.optString("id").equals(ids.optString(cursor))) {
          found += 1;
          base.button(base.content, "下载 " + file.optString("name"),
              () -> base.download(file));
          if (editable) base.button(base.content,
              "从当前记录移除 " + file.optString("name"),
              () -> removeFinanceAttachment(base, entry, file));
        }
    }
    if (found == 0) base.text("本单据暂无附件。");
    if (editable) base.button(base.content, "上传附件",
        () -> base.pickAttachment("finance", entry.optString("id")));
  }

  /**
   * Sends file.remove with kind finance, the entry id, the file id and a mandatory reason.
   */
  static void removeFinanceAttachment(MainActivity base, JSONObject entry, JSONObject file) {
    base.inputCommand("从当前记录移除附件", "移除原因（必填；原件与操作历史仍保留在主机）",
        "file.remove", entry.optString("id"), note -> {
          if (note.trim().isEmpty()) throw new Exception("请填写移除原因。");
          return new JSONObject().put("kind", "finance").put("id", entry.getString("id"))
              .put("file", file.getString("id")).put("note", note.trim());
        });
  }

  /**
   * Appends to the three parallel lists together, so index i in each list describes the same tile.
   */
  static void addTile(java.util.ArrayList<String> titles,
      java.util.ArrayList<String> descriptions, java.util.ArrayList<Runnable> actions,
      String title, String description, Runnable action) {
    titles.add(title); descriptions.add(description); actions.add(action);
  }

  /**
   * Passes the lists as arrays in their existing order, keeping titles, descriptions and actions
   * aligned in the grid.
   */
  static void renderTiles(MainActivity base, java.util.ArrayList<String> titles,
      java.util.ArrayList<String> descriptions, java.util.ArrayList<Runnable> actions) {
    base.cardGrid(titles.toArray(new String[0]), descriptions.toArray(new String[0]),
        actions.toArray(new Runnable[0]));
  }

  /**
   * Maps department, discipline and subproject to their labels; any other value gives 项目.
   */
  static String hierarchyLevel(String value) {
    return "department".equals(value) ? "项目部" : "discipline".equals(value)
        ? "专业" : "subproject".equals(value) ? "小项目" : "项目";
  }

  /**
   * Formats an integer field as an amount with two decimals by dividing by 100, so 123456 gives
   * 1234.56. A null totals object or a missing field gives 0.00.
   */
  static String yuan(JSONObject totals, String field) {
    return String.format(java.util.Locale.ROOT, "%.2f",
        totals == null ? 0 : totals.optLong(field) / 100.0);
  }

  /** Lists the nodes of the authorised hierarchical-finance index. */
  static void showHierarchy(MainActivity base) {
    // Reads the hierarchy index already held on MainActivity instead of fetching it. When
    // setupComplete is false a warning is added, but the node buttons are still listed.
    base.content.removeAllViews();
    base.heading("分层财务", "仅显示主机已授权的项目部、专业和小项目。");
    JSONObject index = base.hierarchyIndex;
    JSONArray nodes = index == null ? null : index.optJSONArray("nodes");
    if (nodes == null || nodes.length() == 0) {
      base.text("当前账号没有分层财务查看权限，或主机尚未提供该功能。");
      base.button(base.content, "返回项目", () -> showProjectBoard(base));
      return;
    }
    if (!index.optBoolean("setupComplete"))
      base.text("项目层级配置尚未完成。为避免显示不完整的汇总，完成配置前不能查看合计。");
    for (int position = 0; position < nodes.length(); position++) {
      JSONObject node = nodes.optJSONObject(position);
      if (node == null) continue;
      String id = node.optString("id");
      String name = node.optString("name");
      String level = hierarchyLevel(node.optString("level"));
      // Each button captures its own node id, and the report is fetched only when that button is
      // tapped.
      base.button(base.content, level + " · " + name, () -> showHierarchyReport(base, id));
    }
    base.button(base.content, "返回项目", () -> showProjectBoard(base));
  }

  /**
   * Fetches the report for one node id and renders three parts: inclusive totals, direct totals
   * and a per-child breakdown. Missing totals objects print as 0.00 through yuan.
   */
  static void showHierarchyReport(MainActivity base, String id) {
    base.run(() -> {
      JSONObject report = (JSONObject) base.api.call("/api/finance-hierarchy/" + id, null);
      base.runOnUiThread(() -> {
        base.content.removeAllViews();
        base.heading(report.optString("name") + " · 分层财务",
            hierarchyLevel(report.optString("level")) + " · 已授权的完整范围");
        JSONObject total = report.optJSONObject("inclusive");
        JSONObject direct = report.optJSONObject("direct");
        base.text("含下级汇总\n预算 " + yuan(total, "budget") + " 元 · 已确认支出 "
            + yuan(total, "spending") + " 元\n登记收款 " + yuan(total, "received")
            + " 元 · 登记付款 " + yuan(total, "paid") + " 元\n待收 "
            + yuan(total, "receivable") + " 元 · 待付 " + yuan(total, "payable") + " 元");
        base.text("本层直接发生\n预算 " + yuan(direct, "budget") + " 元 · 已确认支出 "
            + yuan(direct, "spending") + " 元");
        JSONArray rows = report.optJSONArray("breakdown");
        if (rows != null && rows.length() > 0) {
          base.text("下级汇总");
          for (int position = 0; position < rows.length(); position++) {
            JSONObject row = rows.optJSONObject(position);
            if (row == null) continue;
            JSONObject values = row.optJSONObject("totals");
            base.text(row.optString("name") + " · 预算 " + yuan(values, "budget")
                + " 元 · 支出 " + yuan(values, "spending") + " 元");
          }
        }
        base.text("统计截至：" + report.optString("asOf") + "。分摊趋势不是现金收付。");
        base.button(base.content, "返回分层财务", () -> showHierarchy(base));
      });
    });
  }

  /** Shows the project board with the tiles available to the current account. */
  static void showProjectBoard(MainActivity base) {
    // Collects tiles in display order into parallel lists and renders them as one card grid. The
    // admin tile needs the signed-in user's admin flag, stock needs warehouse or manager, and the
    // personnel records tile needs safety or admin_read; all other tiles are always added.
    base.selectBottom("看板");
    base.content.removeAllViews();
    // With no signed-in user the greeting heading is empty.
    base.heading(base.signedInUser == null ? "" : base.signedInUser.optString("name") + "，你好",
        "高效协同，推进每一个工程节点。");
    base.heading("项目管理", base.project.optString("name")
        + " · 当前账号可用的项目功能。");
    java.util.ArrayList<String> titles = new java.util.ArrayList<>();
    java.util.ArrayList<String> descriptions = new java.util.ArrayList<>();
    java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>();
    if (base.signedInUser != null && base.signedInUser.optBoolean("admin"))
      addTile(titles, descriptions, actions, "项目与成员", "按需建立小项目、指定负责人",
          () -> showProjectAdmin(base));
    addTile(titles, descriptions, actions, "事项办理", "办理、复检、甲方验收",
        () -> base.run(() -> base.loadProject(base.project.getString("id"), "事项")));
    addTile(titles, descriptions, actions, "施工日志", "现场日志、拍照与附件",
        () -> new DiaryScreen(base).list());
    addTile(titles, descriptions, actions, "现场影像资料", "独立归档照片和视频，与施工日志附件分开",
        () -> OriginalBrowser.showMedia(base));
    addTile(titles, descriptions, actions, "资料事项", "任务资料、已发布模板与固定版本",
        () -> showDocuments(base));
    addTile(titles, descriptions, actions, "专业资料库", "按现有分类查看专业原件与资料",
        () -> ThreeModuleScreens.library(base));
    addTile(titles, descriptions, actions, "项目原件", "按记录分类，在应用内查看文件",
        () -> OriginalBrowser.show(base));
    if (role(base, "warehouse", "manager"))
      addTile(titles, descriptions, actions, "物资仓库", "库存、单据、冲销与导出",
          () -> showStock(base));
    if (role(base, "safety", "admin_read"))
      addTile(titles, descriptions, actions, "人员安全档案", "工种、培训、体检、证书与原件",
          () -> SupplementaryRecordScreens.people(base));
    addTile(titles, descriptions, actions, "甲方协同", "办理固定提交与独立验收申请",
        () -> SupplementaryRecordScreens.coordination(base));
    renderTiles(base, titles, descriptions, actions);
  }

  /**
   * Without a project, only the account card and a hint are shown. Otherwise the tile set depends
   * on base.activeSystem. finance gives export, stock, account, and a return tile that opens the
   * finance workspace when finance data exists and the published summary otherwise. Any other
   * system gives stock, hierarchy, account and return to project. The authorisation,
   * deleted-record and pending-write tiles are appended after either set, the first and last only
   * for a signed-in user.
   */
  static void showMore(MainActivity base) {
    base.selectBottom("更多");
    base.content.removeAllViews();
    base.heading("更多", "当前账号可用的工具与接入设置。");
    if (base.project == null) {
      base.cardButton("账号与接入", "连接个人 VPN 后登录业务账号", () -> base.menu());
      base.text("连接个人 VPN 并登录后，按业务账号权限进入项目或财务业务。");
      return;
    }
    java.util.ArrayList<String> titles = new java.util.ArrayList<>();
    java.util.ArrayList<String> descriptions = new java.util.ArrayList<>();
    java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>();
    if ("finance".equals(base.activeSystem)) {
      if (role(base, "finance_export"))
        addTile(titles, descriptions, actions, "财务资料与导出", "按授权导出完整范围",
            () -> exportFinance(base));
      if (role(base, "warehouse", "manager"))
        addTile(titles, descriptions, actions, "库存明细", "查看库存与出入库记录",
            () -> showStock(base));
      addTile(titles, descriptions, actions, "账号与接入", "个人 VPN、密码与登录",
          () -> base.menu());
      addTile(titles, descriptions, actions, "返回财务", "回到财务工作区",
          () -> {
            if (base.hasFinanceData()) showFinance(base); else base.showPublishedSummary();
          });
    } else {
      if (role(base, "warehouse", "manager"))
        addTile(titles, descriptions, actions, "物资与库存", "库存、单据、冲销与导出",
            () -> showStock(base));
      if (base.hierarchyVisible())
        addTile(titles, descriptions, actions, "分层财务", "查看授权的项目部、专业与小项目汇总",
            () -> showHierarchy(base));
      addTile(titles, descriptions, actions, "账号与接入", "个人 VPN、密码与登录",
          () -> base.menu());
      addTile(titles, descriptions, actions, "返回项目", "回到项目工作区",
          () -> showProjectBoard(base));
    }
    if (base.signedInUser != null)
      addTile(titles, descriptions, actions, "我的任职与权限",
          "查看各项目、小组的独立任职和当前授权来源",
          () -> ScopedAuthorizationUi.show(base));
    addTile(titles, descriptions, actions, "恢复已删除记录", "查看当前项目可恢复的记录与原删除原因",
        () -> RecordDeletion.showDeleted(base));
    if (base.signedInUser != null)
      addTile(titles, descriptions, actions, "待核对操作",
          "重开仍保留的操作编号；核对原记录后由本人确认，不自动重发",
          () -> PendingWriteUi.show(base));
    renderTiles(base, titles, descriptions, actions);
  }

  /**
   * Same flow as exportStock, but for the finance export: a role check, CSV bytes stored on base
   * with a dated name of the form 财务导出-yyyyMMdd.csv, then a create-document request with code
   * SAVE.
   */
  static void exportFinance(MainActivity base) {
    if (!role(base, "finance_export")) {
      base.message("当前账号没有财务导出权限。");
      return;
    }
    base.run(() -> {
      base.pendingDownload = base.api.bytes("/api/projects/" + base.project.getString("id")
          + "/export?format=csv&kind=finance", "GET", null);
      base.downloadName = "财务导出-" + new java.text.SimpleDateFormat("yyyyMMdd",
          java.util.Locale.ROOT).format(new java.util.Date()) + ".csv";
      base.runOnUiThread(() -> {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/csv");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, base.downloadName);
        base.startActivityForResult(intent, MainActivity.SAVE);
      });
      base.message("主机已生成授权范围内的完整财务导出，请选择保存位置。");
    });
  }

  /**
   * Publishes the last report of the array to the chosen recipients. Candidates are project
   * members that hold finance_summary and are not flagged client; the break stops at the first
   * matching role, so each member appears once. Throws when there is no candidate.
   */
  static void publishLatest(MainActivity base, JSONArray reports, String ignoredNote)
      throws Exception {
    JSONObject latest = (JSONObject) reports.get(reports.length() - 1);
    JSONArray members = base.project.optJSONArray("members");
    java.util.ArrayList<JSONObject> choices = new java.util.ArrayList<>();
    java.util.ArrayList<String> labels = new java.util.ArrayList<>();
    if (members != null) for (int index = 0; index < members.length(); index += 1) {
      JSONObject member = members.optJSONObject(index);
      JSONArray roles = member.optJSONArray("roles");
      for (int role = 0; roles != null && role < roles.length(); role += 1)
        if ("finance_summary".equals(roles.optString(role)) && !member.optBoolean("client", false)) {
          choices.add(member);
          labels.add(member.optString("name") + " · " + member.optString("unit"));
          break;
        }
    }
    if (choices.isEmpty()) throw new Exception("请先在项目成员中明确授予摘要查看权限。");
    // The multi-choice dialog and the positive-button handler share selected: the listener writes
    // each toggle into it and the handler reads it.
    boolean[] selected = new boolean[choices.size()];
    AlertDialog dialog = new AlertDialog.Builder(base).setTitle("选择摘要接收人")
        .setMultiChoiceItems(labels.toArray(new String[0]), selected,
            (chooser, index, checked) -> selected[index] = checked)
        .setPositiveButton("继续填写发布说明", null).setNegativeButton("取消", null).create();
    // The positive button's listener is set once the dialog is shown, replacing the builder's null
    // listener. A click with no recipients then shows a message and keeps the dialog open, where
    // AlertDialog would otherwise dismiss on any positive click.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          JSONArray recipients = new JSONArray();
          for (int index = 0; index < choices.size(); index += 1)
            if (selected[index]) recipients.put(choices.get(index).optString("id"));
          if (recipients.length() == 0) {
            base.message("至少选择一名已授权接收人。");
            return;
          }
          base.inputCommand("发布财务摘要",
              "发布说明；确认后向所选已授权成员发布。", "publication.publish",
              latest.optString("id"), note -> new JSONObject()
                  .put("report", latest.optString("id")).put("recipients", recipients)
                  .put("note", note));
          // The picker closes only after the publish input has been opened.
          dialog.dismiss();
        }));
    dialog.show();
  }

  /**
   * Offers publication only with finance_publish, allocation_view and an allocation ledger holding
   * at least one report. Errors from publishLatest, such as having no eligible recipients, are
   * shown as a message.
   */
  static void showPublication(MainActivity base) {
    base.selectBottom("发布");
    base.content.removeAllViews();
    base.text("摘要发布");
    JSONObject data = base.project.optJSONObject("data");
    JSONObject ledger = data == null ? null : data.optJSONObject("allocationLedger");
    if (!role(base, "finance_publish") || !role(base, "allocation_view") || ledger == null) {
      base.text("当前账号没有摘要发布与核算结果查看权限。");
      base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
      return;
    }
    JSONArray reports = ledger.optJSONArray("reports");
    if (reports == null || reports.length() == 0) {
      base.text("尚无人工确认的核算结果，不能发布演示金额。");
      base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
      return;
    }
    base.button(base.content, "发布最新核算摘要", () -> {
      try { publishLatest(base, reports, ""); } catch (Exception error) {
        base.message(error.getMessage());
      }
    });
    base.text("发布仅向已获摘要查看授权的成员提供只读结果；完整账目和原件仍由财务权限控制。");
    base.button(base.content, "返回财务单据", () -> showFinanceEntries(base));
  }
}
