// Stands in for the business host's files and exports: uploads to a record, and the export bytes (CSV, ZIP, JSON, docx, print) made from what the host holds.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Files {
    private Files() {}

    static final String PROJECT = "^/api/projects/([a-f0-9]{32})";
    // Export and upload kinds and the data collection each one reads.
    static final Map<String, String> COLLECTIONS = new LinkedHashMap<>();
    static {
        COLLECTIONS.put("library", "library");
        COLLECTIONS.put("document", "documents");
        COLLECTIONS.put("template", "templates");
        COLLECTIONS.put("material", "materials");
        COLLECTIONS.put("stock", "stockDocuments");
        COLLECTIONS.put("person", "people");
        COLLECTIONS.put("acceptance", "acceptances");
        COLLECTIONS.put("diary", "diaries");
        COLLECTIONS.put("task", "tasks");
    }

    static void register() {
        Areas.route("POST", PROJECT + "/files", Files::upload);
        Areas.route("GET", PROJECT + "/export", Files::export);
    }

    // ?revision=N&kind=K&id=RECORD&name=NAME, body = the bytes: the file joins project.files and the record's files.
    static Object upload(Call call) throws Exception {
        if (call.client()) throw new HostError(403, "甲方不能修改施工方原始记录");
        int revision;
        try { revision = Integer.parseInt(call.query.get("revision")); } catch (RuntimeException e) { revision = -1; }
        if (revision != call.host.project(call.project.getString("id")).optInt("revision")) throw new HostError(409, BusinessHost.CONFLICT);
        String kind = call.query.getOrDefault("kind", ""), name = call.query.getOrDefault("name", "").trim();
        JSONObject record = owner(call, kind, call.query.getOrDefault("id", ""));
        // Templates and finance entries take files into their draft.
        JSONObject holder = record;
        if (kind.equals("template") || kind.equals("finance")) {
            if (record.optJSONObject("draft") == null) record.put("draft", new JSONObject());
            holder = record.getJSONObject("draft");
        }
        if (holder.optJSONArray("files") == null) holder.put("files", new JSONArray());
        JSONObject file = call.host.addFile(call, name, call.body, new JSONArray().put(folder(kind, record)));
        holder.getJSONArray("files").put(file.getString("id"));
        call.history(record, "上传原件", name);
        return call.commit(revision).put("id", file.getString("id"));
    }

    static JSONObject owner(Call call, String kind, String id) throws Exception {
        if (kind.equals("finance")) {
            call.need("finance", "finance_entry");
            JSONArray entries = finance(call);
            for (int i = 0; i < entries.length(); i++) if (entries.getJSONObject(i).optString("id").equals(id)) return entries.getJSONObject(i);
            throw new HostError(404, "记录不存在");
        }
        if (!COLLECTIONS.containsKey(kind)) throw new HostError(403, "没有此操作权限");
        return call.find(COLLECTIONS.get(kind), id);
    }

    static JSONArray finance(Call call) throws Exception {
        JSONObject finance = call.data().optJSONObject("finance");
        JSONArray entries = finance == null ? null : finance.optJSONArray("entries");
        return entries == null ? new JSONArray() : entries;
    }

    // The folder an uploaded original is filed under, as the seeded originals are.
    static JSONArray folder(String kind, JSONObject record) {
        JSONArray path = new JSONArray();
        switch (kind) {
            case "library":
                if ("现场影像资料".equals(record.optString("domain"))) return path.put("现场影像资料").put(record.optString("discipline")).put(record.optString("category"));
                return path.put(record.optString("domain", "其他资料")).put(record.optString("group")).put(record.optString("category"));
            case "diary": return path.put("施工日志").put(record.optString("discipline")).put(record.optString("date"));
            case "template": return path.put("模板库").put(record.optString("discipline"));
            case "document": return path.put("资料事项").put(record.optString("name"));
            case "stock": return path.put("物资仓库").put(Map.of("in", "入库", "out", "出库", "return", "退库", "labor", "劳保领用")
                .getOrDefault(record.optString("type"), "其他"));
            case "finance": return path.put("财务单据").put("费用");
            case "person": return path.put("人员安全档案").put(record.optString("discipline"));
            case "acceptance": return path.put("验收资料").put(record.optString("level"));
            default: return path.put(kind);
        }
    }

    // ?kind=K&format=F[&record=R][&version=N][&offline=1] (+ stock filters type, warehouse, q, from, to).
    static Object export(Call call) throws Exception {
        if (call.adminReadOnly) throw new HostError(403, "管理员默认查看不包含修改、审核、文件下载或导出，请另行配置项目权限");
        if (call.client()) throw new HostError(403, "没有此操作权限");
        String kind = call.query.getOrDefault("kind", ""), format = call.query.getOrDefault("format", "");
        String id = call.query.getOrDefault("record", "");
        if (kind.equals("project")) {
            if (!format.equals("zip") || !id.isEmpty()) throw new HostError(400, "项目范围只提供记录及文件 ZIP");
            return projectZip(call);
        }
        JSONArray records;
        if (kind.equals("finance")) {
            call.need("finance_export");
            records = finance(call);
        } else if (COLLECTIONS.containsKey(kind)) {
            records = call.rows(COLLECTIONS.get(kind));
        } else throw new HostError(400, "导出格式无效");
        List<JSONObject> chosen = new ArrayList<>();
        if (!id.isEmpty()) {
            JSONObject record = null;
            for (int i = 0; i < records.length(); i++) if (records.getJSONObject(i).optString("id").equals(id)) record = records.getJSONObject(i);
            if (record == null) throw new HostError(404, "记录不存在");
            chosen.add(version(call, record));
        } else {
            for (int i = 0; i < records.length(); i++) if (matches(call, records.getJSONObject(i))) chosen.add(records.getJSONObject(i));
        }
        switch (format) {
            case "csv": return kind.equals("material") || kind.equals("stock") ? Stock.csv(call, kind, chosen) : csv(chosen);
            case "json": return json(call, kind, chosen).toString(1).getBytes(StandardCharsets.UTF_8);
            case "zip": {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                entries.put(kind + ".json", json(call, kind, chosen).toString(1).getBytes(StandardCharsets.UTF_8));
                entries.put(kind + ".csv", csv(chosen));
                return zip(call, entries, chosen);
            }
            case "docx": case "print":
                if (id.isEmpty()) throw new HostError(400, "请选择单条记录");
                return format.equals("docx") ? docx(chosen.get(0)) : print(call, chosen.get(0));
            default: throw new HostError(400, "导出格式无效");
        }
    }

    // With ?version=N: the record's name with that fixed version's fields and files.
    static JSONObject version(Call call, JSONObject record) throws Exception {
        String n = call.query.get("version");
        if (n == null) return record;
        JSONArray versions = record.optJSONArray("versions");
        for (int i = 0; versions != null && i < versions.length(); i++) {
            JSONObject version = versions.getJSONObject(i);
            if (String.valueOf(version.opt("n")).equals(n)) {
                return new JSONObject(version.toString()).put("id", record.optString("id")).put("name", record.optString("name") + " · V" + n);
            }
        }
        throw new HostError(404, "记录不存在");
    }

    // The list filters of the stock and material CSV: type, warehouse, keyword, date range.
    static boolean matches(Call call, JSONObject record) {
        String type = call.query.getOrDefault("type", "all"), warehouse = call.query.getOrDefault("warehouse", "all");
        String q = call.query.getOrDefault("q", ""), from = call.query.getOrDefault("from", ""), to = call.query.getOrDefault("to", "");
        String date = record.optString("date");
        return (type.isEmpty() || type.equals("all") || type.equals(record.optString("type")))
            && (warehouse.isEmpty() || warehouse.equals("all") || warehouse.equals(record.optString("warehouse")))
            && (q.isEmpty() || record.toString().contains(q))
            && (from.isEmpty() || date.isEmpty() || date.compareTo(from) >= 0)
            && (to.isEmpty() || date.isEmpty() || date.compareTo(to) <= 0);
    }

    static JSONObject json(Call call, String kind, List<JSONObject> records) throws Exception {
        return new JSONObject().put("kind", kind).put("projectId", call.project.getString("id"))
            .put("projectName", call.project.optString("name")).put("records", new JSONArray(records))
            .put("files", files(call, records));
    }

    // The metadata of the originals the records name (their files and their drafts' files).
    static JSONArray files(Call call, List<JSONObject> records) throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject record : records) {
            ids(record.optJSONArray("files"), ids);
            if (record.optJSONObject("draft") != null) ids(record.getJSONObject("draft").optJSONArray("files"), ids);
        }
        JSONArray out = new JSONArray(), all = call.project.optJSONArray("files");
        for (int i = 0; all != null && i < all.length(); i++) if (ids.contains(all.optJSONObject(i).optString("id"))) out.put(all.optJSONObject(i));
        return out;
    }

    static void ids(JSONArray values, Set<String> into) {
        for (int i = 0; values != null && i < values.length(); i++) into.add(values.optString(i));
    }

    // Every record collection of the project (finance stays with its own export) and every original.
    static byte[] projectZip(Call call) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> kind : COLLECTIONS.entrySet()) {
            List<JSONObject> records = list(call.rows(kind.getValue()));
            entries.put(kind.getKey() + ".csv", csv(records));
            entries.put(kind.getKey() + ".json", json(call, kind.getKey(), records).toString(1).getBytes(StandardCharsets.UTF_8));
        }
        return zip(call, entries, null);
    }

    static List<JSONObject> list(JSONArray rows) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) out.add(rows.getJSONObject(i));
        return out;
    }

    // The entries, then the originals under files/ (all the project's when records is null).
    static byte[] zip(Call call, Map<String, byte[]> entries, List<JSONObject> records) throws Exception {
        JSONArray files = records == null ? call.project.optJSONArray("files") : files(call, records);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) put(zip, entry.getKey(), entry.getValue());
            Set<String> names = new LinkedHashSet<>();
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                byte[] bytes = call.host.blobs.get(file.optString("id"));
                if (bytes == null) continue;
                String name = "files/" + file.optString("name");
                if (!names.add(name)) name = "files/" + file.optString("id") + "-" + file.optString("name");
                put(zip, name, bytes);
            }
        }
        return out.toByteArray();
    }

    static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    // One row a record (a row an item for records with items); columns are the union of their flat fields.
    static byte[] csv(List<JSONObject> records) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        Set<String> columns = new LinkedHashSet<>();
        for (JSONObject record : records) {
            Map<String, String> base = flat(record, "");
            JSONArray items = record.optJSONArray("items");
            if (items == null || items.length() == 0 || items.optJSONObject(0) == null) rows.add(base);
            else for (int i = 0; i < items.length(); i++) {
                Map<String, String> row = new LinkedHashMap<>(base);
                row.putAll(flat(items.getJSONObject(i), "items."));
                rows.add(row);
            }
        }
        for (Map<String, String> row : rows) columns.addAll(row.keySet());
        StringBuilder out = new StringBuilder("\uFEFF");
        List<String> line = new ArrayList<>();
        for (String column : columns) line.add(cell(column));
        out.append(String.join(",", line)).append("\r\n");
        for (Map<String, String> row : rows) {
            line.clear();
            for (String column : columns) line.add(cell(row.getOrDefault(column, "")));
            out.append(String.join(",", line)).append("\r\n");
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String cell(String value) {
        return value.matches("(?s).*[\",\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    // Scalars as they are, objects one level down (fields.部位), lists of scalars joined; lists of records left out.
    static Map<String, String> flat(JSONObject record, String prefix) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = record.opt(key);
            if (value instanceof JSONObject) {
                JSONObject inner = (JSONObject) value;
                for (Iterator<String> subs = inner.keys(); subs.hasNext(); ) {
                    String sub = subs.next();
                    Object item = inner.opt(sub);
                    if (!(item instanceof JSONObject) && !(item instanceof JSONArray)) out.put(prefix + key + "." + sub, String.valueOf(item));
                }
            } else if (value instanceof JSONArray) {
                JSONArray list = (JSONArray) value;
                if (list.length() > 0 && (list.opt(0) instanceof JSONObject || list.opt(0) instanceof JSONArray)) continue;
                List<String> parts = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) parts.add(list.optString(i));
                out.put(prefix + key, String.join("; ", parts));
            } else if (value != null && value != JSONObject.NULL) out.put(prefix + key, String.valueOf(value));
        }
        return out;
    }

    // A Word document: the record's name, then one paragraph per field.
    static byte[] docx(JSONObject record) throws Exception {
        StringBuilder body = new StringBuilder(paragraph(record.optString("name")));
        for (Map.Entry<String, String> field : flat(record, "").entrySet()) body.append(paragraph(field.getKey() + "：" + field.getValue()));
        Map<String, byte[]> parts = new LinkedHashMap<>();
        parts.put("[Content_Types].xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
            + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/>"
            + "<Override PartName=\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>").getBytes(StandardCharsets.UTF_8));
        parts.put("_rels/.rels", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/></Relationships>").getBytes(StandardCharsets.UTF_8));
        parts.put("word/document.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
            + body + "</w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> part : parts.entrySet()) put(zip, part.getKey(), part.getValue());
        }
        return out.toByteArray();
    }

    static String paragraph(String text) { return "<w:p><w:r><w:t xml:space=\"preserve\">" + escape(text) + "</w:t></w:r></w:p>"; }

    // A self-contained page (offline=1): the record's fields in a table.
    static byte[] print(Call call, JSONObject record) {
        StringBuilder page = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>")
            .append(escape(record.optString("name"))).append("</title><style>body{font-family:sans-serif}td,th{border:1px solid #999;padding:4px}"
                + "table{border-collapse:collapse}</style></head><body><h1>").append(escape(record.optString("name")))
            .append("</h1><p>").append(escape(call.project.optString("name"))).append("</p><table>");
        for (Map.Entry<String, String> field : flat(record, "").entrySet()) {
            page.append("<tr><th>").append(escape(field.getKey())).append("</th><td>").append(escape(field.getValue())).append("</td></tr>");
        }
        return page.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
