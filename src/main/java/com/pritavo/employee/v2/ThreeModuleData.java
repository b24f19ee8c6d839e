/*
 * Static helpers that read a project JSON object to decide what a person may do with library
 * records, documents and tasks, and that filter, format and export those records. Most readers go
 * through array and data, which return empty JSON containers for missing or null input, so loops
 * can run without null checks. Permission checks build on internal, which turns away read-only
 * admin views and any client_ role. They then combine role lists, task ownership and document or
 * task status. Quantities are stored as long thousandths, converted by quantity and parseQuantity,
 * and exportPath checks and builds export URLs that stockCsvPath extends with filter parameters.
 */
package com.pritavo.employee.v2;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cannot be instantiated; every member is static.
 */
final class ThreeModuleData {
  private ThreeModuleData() {}

  /**
   * Returns the array under key, or a new empty array when item is null or the key is missing or
   * not an array, so adding to the fallback never changes item.
   */
  static JSONArray array(JSONObject item, String key) {
    JSONArray value = item == null ? null : item.optJSONArray(key);
    return value == null ? new JSONArray() : value;
  }

  /**
   * Same fallback for the project's data object, where the task, document, library and stock
   * lookups below all begin.
   */
  static JSONObject data(JSONObject project) {
    JSONObject value = project == null ? null : project.optJSONObject("data");
    return value == null ? new JSONObject() : value;
  }

  /**
   * Linear search for the first row whose id string equals id, skipping entries that are not
   * objects; returns null when nothing matches, for example on an empty array. id must be non-null
   * because id.equals is called.
   */
  static JSONObject find(JSONArray rows, String id) {
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row != null && id.equals(row.optString("id"))) return row;
    }
    return null;
  }

  /**
   * True when any entry of the project's roles array equals any given role; with no roles passed
   * or no roles array the result is false.
   */
  static boolean role(JSONObject project, String... roles) {
    JSONArray actual = array(project, "roles");
    for (int i = 0; i < actual.length(); i++) {
      for (String role : roles) if (role.equals(actual.optString(i))) return true;
    }
    return false;
  }

  /**
   * A project counts as client-side when any of its roles starts with client_, for example
   * client_viewer.
   */
  static boolean client(JSONObject project) {
    JSONArray actual = array(project, "roles");
    for (int i = 0; i < actual.length(); i++) if (actual.optString(i).startsWith("client_")) return true;
    return false;
  }

  /**
   * Needs both objects present, adminReadOnly false or absent (optBoolean defaults to false), and
   * no client_ role; every edit and review check below starts here.
   */
  static boolean internal(JSONObject project, JSONObject person) {
    return project != null && person != null && !project.optBoolean("adminReadOnly") && !client(project);
  }

  /**
   * Managers may edit any library record; anyone else must own the record according to
   * BusinessAccountPolicy.owns, over creator and custodian, and also hold executor or
   * template_admin. record must be non-null.
   */
  static boolean libraryEdit(JSONObject project, JSONObject person, JSONObject record) {
    return internal(project, person)
        && (role(project, "manager")
        || (BusinessAccountPolicy.owns(record.optString("creator"),
        record.optString("custodianId"), person.optString("id"))
        && role(project, "executor", "template_admin")));
  }

  /**
   * True when an internal person is the task's owner and holds executor or manager.
   */
  static boolean handles(JSONObject project, JSONObject person, JSONObject task) {
    return internal(project, person) && task != null && person.optString("id").equals(
        task.optString("owner")) && role(project, "executor", "manager");
  }

  /**
   * Editing needs an existing, non-closed task, a draft or returned document, and either task
   * handling or the manager role. The task lookup runs before the internal check, so document must
   * be non-null even for callers who would be refused.
   */
  static boolean documentEdit(JSONObject project, JSONObject person, JSONObject document) {
    JSONObject task = find(array(data(project), "tasks"), document.optString("task"));
    return internal(project, person) && task != null && !"closed".equals(
        task.optString("status")) && (("draft".equals(document.optString("status"))
        || "returned".equals(document.optString("status")))
        && (handles(project, person, task) || role(project, "manager")));
  }

  static boolean documentReview(JSONObject project, JSONObject person, JSONObject document) {
    JSONObject task = find(array(data(project), "tasks"), document.optString("task"));
    JSONArray versions = array(document, "versions");
    // For an empty versions list the index is -1; optJSONObject then gives null, so latest is null
    // and review is refused.
    JSONObject latest = versions.optJSONObject(versions.length() - 1);
    // A reviewer or manager may review only if they are neither the task owner nor the author of
    // the latest version, so nobody approves their own work.
    return internal(project, person) && task != null && !"closed".equals(
        task.optString("status")) && "review".equals(document.optString("status"))
        && role(project, "manager", "reviewer") && latest != null && !person.optString("id").equals(
        task.optString("owner")) && !person.optString("id").equals(latest.optString("by"));
  }

  /**
   * Revising applies to an archived document and only while its task is pending or working.
   */
  static boolean documentRevise(JSONObject project, JSONObject person, JSONObject document) {
    JSONObject task = find(array(data(project), "tasks"), document.optString("task"));
    return internal(project, person) && task != null && Arrays.asList("pending", "working")
        .contains(task.optString("status")) && "archived".equals(document.optString("status"))
        && (handles(project, person, task) || role(project, "manager"));
  }

  /**
   * Maps status codes to display labels; unknown codes pass through unchanged, and an empty code
   * gets a placeholder label. value must be non-null.
   */
  static String state(String value) {
    if ("draft".equals(value)) return "草稿";
    if ("review".equals(value)) return "待审核";
    if ("returned".equals(value)) return "已退回";
    if ("archived".equals(value)) return "已归档";
    if ("posted".equals(value)) return "已登记";
    if ("pending".equals(value)) return "待办理";
    if ("working".equals(value)) return "进行中";
    if ("closed".equals(value)) return "已闭环";
    if ("submitted".equals(value)) return "待财务接收";
    if ("received".equals(value)) return "财务已接收";
    if ("checked".equals(value)) return "核对通过";
    return value.isEmpty() ? "状态未提供" : value;
  }

  /**
   * Maps stock document type codes to display labels and returns unknown codes unchanged.
   */
  static String stockType(String value) {
    if ("in".equals(value)) return "入库";
    if ("out".equals(value)) return "出库";
    if ("return".equals(value)) return "退料";
    if ("labor".equals(value)) return "劳保发放";
    return value;
  }

  /**
   * Turns thousandths into text: 1500 gives 1.5 and 2000 gives 2, because trailing zeros are
   * stripped and toPlainString avoids exponent notation.
   */
  static String quantity(long milli) {
    return BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString();
  }

  static long parseQuantity(String text) throws Exception {
    // Allows 1 to 7 integer digits and an optional 1 to 3 decimals, with no sign, spaces or
    // exponent; the largest value, 9999999.999, scales to 9999999999, well inside long range.
    if (text == null || !text.matches("^\\d{1,7}(\\.\\d{1,3})?$")) {
      throw new Exception("数量必须是正数，最多三位小数。");
    }
    // Shifting three places turns 2.5 into 2500; longValueExact cannot fail here because the
    // pattern allows at most three decimals.
    long value = new BigDecimal(text).movePointRight(3).longValueExact();
    // The pattern still allows 0 and 0.000, so zero is rejected here.
    if (value <= 0) throw new Exception("数量必须大于零。");
    return value;
  }

  /**
   * Remaining returnable amount of one material on an issue document: the source item's quantity
   * minus the quantities on non-reversed return documents that point at the source through
   * returnOf, with a floor of zero. For example, issued 5000 minus returns of 2000 and 1000 leaves
   * 2000.
   */
  static long returnRemaining(JSONObject project, JSONObject source, String materialId) {
    JSONObject sourceItem = null;
    // If the material appears on several source items, the last match wins.
    for (int i = 0; i < array(source, "items").length(); i++) {
      JSONObject item = array(source, "items").optJSONObject(i);
      if (item != null && materialId.equals(item.optString("material"))) sourceItem = item;
    }
    if (sourceItem == null) return 0;
    long sourceQuantity = sourceItem.optLong("quantity");
    long returned = 0;
    JSONArray docs = array(data(project), "stockDocuments");
    for (int i = 0; i < docs.length(); i++) {
      JSONObject doc = docs.optJSONObject(i);
      // Reversed returns are skipped, so their quantity becomes returnable again.
      if (doc != null && "return".equals(doc.optString("type"))
          && source.optString("id").equals(doc.optString("returnOf"))
          && !doc.has("reversedBy")) {
        JSONArray items = array(doc, "items");
        for (int j = 0; j < items.length(); j++) {
          JSONObject item = items.optJSONObject(j);
          if (item != null && materialId.equals(item.optString("material"))) {
            returned += item.optLong("quantity");
          }
        }
      }
    }
    // The clamp gives 0 instead of a negative amount when returns exceed the issued quantity.
    return Math.max(0, sourceQuantity - returned);
  }

  /**
   * Only out and labor documents that have not been reversed and are not themselves reversals can
   * be returned against.
   */
  static boolean validSource(JSONObject document) {
    return document != null && Arrays.asList("out", "labor").contains(
        document.optString("type")) && !document.has("reversedBy")
        && !document.has("reversalOf");
  }

  /**
   * A warehouse is active only if its catalog record exists and has active set to true; unknown
   * ids count as inactive.
   */
  static boolean activeWarehouse(JSONObject project, String warehouseId) {
    JSONObject catalogs = project == null ? null : project.optJSONObject("catalogs");
    JSONObject warehouse = find(array(catalogs, "warehouseRecords"), warehouseId);
    return warehouse != null && warehouse.optBoolean("active");
  }

  /**
   * Falls back to the raw id when the warehouse is not in the catalog.
   */
  static String warehouseName(JSONObject project, String warehouseId) {
    JSONObject catalogs = project == null ? null : project.optJSONObject("catalogs");
    JSONObject warehouse = find(array(catalogs, "warehouseRecords"), warehouseId);
    return warehouse == null ? warehouseId : warehouse.optString("name");
  }

  /**
   * Each of domain, group and discipline passes when empty, null or all, through match; keyword
   * must appear, ignoring case, in the name, creator name and category joined by spaces.
   */
  static List<JSONObject> library(JSONObject project, String domain, String group,
      String discipline, String keyword) {
    List<JSONObject> result = new ArrayList<>();
    // Site photo records are excluded from the document library.
    JSONArray rows = array(data(project), "library");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row == null || "现场影像资料".equals(row.optString("domain"))) continue;
      if (match(domain, row.optString("domain")) && match(group, row.optString("group"))
          && match(discipline, row.optString("discipline")) && contains(keyword,
          row.optString("name") + " " + row.optString("creatorName") + " "
              + row.optString("category"))) result.add(row);
    }
    return result;
  }

  /**
   * Filters documents by status and by a keyword found in the name or the linked task's title;
   * documents whose task is missing can still be found by name.
   */
  static List<JSONObject> documents(JSONObject project, String state, String keyword) {
    List<JSONObject> result = new ArrayList<>();
    JSONArray rows = array(data(project), "documents");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      // The tasks array is read and scanned again for each row, so the work grows with documents
      // times tasks.
      JSONObject task = row == null ? null : find(array(data(project), "tasks"), row.optString("task"));
      if (row != null && match(state, row.optString("status")) && contains(keyword,
          row.optString("name") + " " + (task == null ? "" : task.optString("title")))) {
        result.add(row);
      }
    }
    return result;
  }

  /**
   * The stock view lists material rows; all, or a type code such as in, lists stock documents of
   * that type. view, from and to must be non-null.
   */
  static List<JSONObject> stock(JSONObject project, String view, String warehouse,
      String keyword, String from, String to) {
    List<JSONObject> result = new ArrayList<>();
    JSONArray rows = array(data(project), "stock".equals(view) ? "materials" : "stockDocuments");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row == null || !match(warehouse, row.optString("warehouse"))
          || !("stock".equals(view) || "all".equals(view) || view.equals(row.optString("type")))) continue;
      String date = row.optString("date");
      // Date bounds apply only to documents and compare plain text, so from, to and row dates must
      // share one fixed-width year-month-day format; an empty bound leaves that side open.
      if (!"stock".equals(view) && ((!from.isEmpty() && date.compareTo(from) < 0)
          || (!to.isEmpty() && date.compareTo(to) > 0))) continue;
      StringBuilder searchText = "stock".equals(view)
          ? new StringBuilder(row.optString("name") + " " + row.optString("spec"))
          : new StringBuilder(row.optString("number") + " " + row.optString("handler")
          + " " + row.optString("confirmer") + " " + row.optString("returnOfNumber"));
      // Document search text also holds every item's name and spec, so a document can be found by
      // material.
      if (!"stock".equals(view)) {
        JSONArray items = array(row, "items");
        for (int j = 0; j < items.length(); j++) {
          JSONObject item = items.optJSONObject(j);
          if (item != null) searchText.append(" ").append(item.optString("name"))
              .append(" ").append(item.optString("spec"));
        }
      }
      String text = searchText.toString();
      // Unlike contains, this match is case-sensitive; a keyword that trims to empty matches every
      // row.
      if (keyword == null || text.contains(keyword.trim())) result.add(row);
    }
    return result;
  }

  /**
   * Empty, null or all means no filter; otherwise the values must be exactly equal.
   */
  static boolean match(String expected, String actual) {
    return expected == null || expected.isEmpty() || "all".equals(expected)
        || expected.equals(actual);
  }

  /**
   * A null keyword matches everything; the trimmed keyword and the text are lowercased with
   * Locale.ROOT, so results do not depend on the device locale.
   */
  static boolean contains(String keyword, String text) {
    return keyword == null || text.toLowerCase(Locale.ROOT).contains(
        keyword.trim().toLowerCase(Locale.ROOT));
  }

  /**
   * Form-encodes query values as UTF-8, so a space becomes a plus sign.
   */
  static String encode(String value) throws Exception {
    return URLEncoder.encode(value, "UTF-8");
  }

  /**
   * Checks in order: ids must be 32 lowercase hex characters, though record may be empty; kind and
   * format must come from fixed lists; docx and print need one record of a structured kind;
   * project exports must be a whole-project zip. Input that passes gives a relative URL, with
   * offline=1 added for print.
   */
  static String exportPath(String projectId, String kind, String record, String format,
      Integer version) throws Exception {
    if (!projectId.matches("[a-f0-9]{32}")
        || (!record.isEmpty() && !record.matches("[a-f0-9]{32}"))) {
      throw new Exception("导出记录地址无效。");
    }
    if (!Arrays.asList("library", "document", "template", "material", "stock", "person",
        "acceptance", "project").contains(kind)
        || !Arrays.asList("zip", "csv", "json", "docx", "print").contains(format)) {
      throw new Exception("当前原生页不提供此导出格式。");
    }
    if (("docx".equals(format) || "print".equals(format))
        && (!Arrays.asList("library", "document", "person", "acceptance").contains(kind)
        || record.isEmpty())) {
      throw new Exception("请选择有结构化填写内容的单条记录；模板历史 "
          + "Word 导出尚未实现。");
    }
    if ("project".equals(kind) && (!record.isEmpty() || !"zip".equals(format))) {
      throw new Exception("项目范围入口只提供授权记录及文件 ZIP。");
    }
    // projectId and record are hex only, and kind and format come from fixed lists, so they are
    // appended without encoding.
    return "/api/projects/" + projectId + "/export?kind=" + kind + "&format=" + format
        + (record.isEmpty() ? "" : "&record=" + record)
        + (version == null ? "" : "&version=" + version)
        + ("print".equals(format) ? "&offline=1" : "");
  }

  /**
   * Builds the CSV link for the current stock filters: the stock view exports material, and other
   * views export stock with type and date range. Because exportPath gets csv and an empty record,
   * only a bad projectId can make it throw; warehouse, keyword, from and to must be non-null for
   * encode.
   */
  static String stockCsvPath(String projectId, String view, String warehouse, String keyword,
      String from, String to) throws Exception {
    String kind = "stock".equals(view) ? "material" : "stock";
    return exportPath(projectId, kind, "", "csv", null)
        + ("stock".equals(view) ? "" : "&type=" + encode(view))
        + "&warehouse=" + encode(warehouse) + "&q=" + encode(keyword.trim())
        + ("stock".equals(view) ? "" : "&from=" + encode(from) + "&to=" + encode(to));
  }

}
