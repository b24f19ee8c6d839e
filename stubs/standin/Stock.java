// Stands in for the business host's warehouse area: warehouses, material records, stock slips with their balances, and the slips' finance receipts.
package standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Stock {
    static final Map<String, String> PREFIX = Map.of("in", "RK", "out", "CK", "return", "TL", "labor", "LB");
    static final Map<String, String> TYPES = Map.of("in", "入库", "out", "出库", "return", "退料", "labor", "劳保发放");
    static final Map<String, String> ACTION = Map.of("in", "登记入库", "out", "登记出库", "return", "登记退料", "labor", "登记劳保发放");

    private Stock() {}

    static void register() {
        Areas.command("stock.warehouse.create", Stock::warehouseCreate);
        Areas.command("stock.warehouse.rename", Stock::warehouseRename);
        Areas.command("stock.warehouse.active", Stock::warehouseActive);
        Areas.command("material.create", Stock::materialCreate);
        Areas.command("stock.create", Stock::create);
        Areas.command("stock.reverse", Stock::reverse);
        Areas.command("receipt.submit", Stock::submit);
        Areas.command("receipt.receive", Stock::receive);
        Areas.command("receipt.check", Stock::check);
    }

    static JSONArray warehouses(Call call) throws Exception {
        if (call.project.optJSONObject("catalogs") == null) call.project.put("catalogs", new JSONObject());
        JSONObject catalogs = call.project.getJSONObject("catalogs");
        if (catalogs.optJSONArray("warehouseRecords") == null) catalogs.put("warehouseRecords", new JSONArray());
        return catalogs.getJSONArray("warehouseRecords");
    }

    static JSONObject warehouse(Call call, String id) throws Exception {
        JSONArray all = warehouses(call);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(id)) return all.getJSONObject(i);
        throw new HostError(404, "记录不存在");
    }

    static JSONObject active(Call call, String id) throws Exception {
        JSONObject warehouse = warehouse(call, id);
        if (!warehouse.optBoolean("active")) throw new HostError(400, "所需库房未启用，请先核对库房状态。");
        return warehouse;
    }

    static void keeper(Call call, String... roles) throws Exception {
        if (call.client()) throw new HostError(403, "甲方不能修改施工方原始记录");
        call.need(roles);
    }

    static String note(Call call) throws Exception {
        String note = call.payload.optString("note").trim();
        if (note.isEmpty()) throw new HostError(400, "请填写原因或意见。");
        return note;
    }

    // {name}: a new active warehouse.
    static Object warehouseCreate(Call call) throws Exception {
        keeper(call, "warehouse", "manager");
        String name = call.payload.optString("name").trim();
        if (name.isEmpty()) throw new HostError(400, "请输入库房名称。");
        JSONObject warehouse = new JSONObject().put("id", Call.newId()).put("name", name).put("active", true);
        call.history(warehouse, "新增库房", "");
        warehouses(call).put(warehouse);
        return warehouse.getString("id");
    }

    // {id, name, note}: slips keep the name they were registered under.
    static Object warehouseRename(Call call) throws Exception {
        keeper(call, "warehouse", "manager");
        JSONObject warehouse = warehouse(call, call.payload.optString("id"));
        String name = call.payload.optString("name").trim(), note = call.payload.optString("note").trim();
        if (name.isEmpty() || note.isEmpty()) throw new HostError(400, "名称与调整原因必填。");
        call.history(warehouse, "改名：" + warehouse.optString("name") + " → " + name, note);
        warehouse.put("name", name);
        return null;
    }

    // {id, active, note}: disabling needs every balance in the warehouse at zero.
    static Object warehouseActive(Call call) throws Exception {
        keeper(call, "warehouse", "manager");
        JSONObject warehouse = warehouse(call, call.payload.optString("id"));
        boolean active = call.payload.optBoolean("active");
        String note = note(call);
        JSONArray materials = call.rows("materials");
        for (int i = 0; !active && i < materials.length(); i++) {
            JSONObject material = materials.getJSONObject(i);
            if (material.optString("warehouse").equals(warehouse.optString("id")) && material.optLong("balance") != 0) {
                throw new HostError(400, "此库房仍有库存，不能停用；请核对并办理真实出入库。");
            }
        }
        warehouse.put("active", active);
        call.history(warehouse, active ? "重新启用库房" : "停用库房", note);
        return null;
    }

    // {name, spec, unit, warehouse}: a record with zero stock.
    static Object materialCreate(Call call) throws Exception {
        keeper(call, "warehouse");
        String name = call.payload.optString("name").trim(), spec = call.payload.optString("spec").trim();
        String unit = call.payload.optString("unit").trim(), at = call.payload.optString("warehouse");
        if (name.isEmpty() || unit.isEmpty()) throw new HostError(400, "物资名称和单位必填。");
        if (!warehouse(call, at).optBoolean("active")) throw new HostError(400, "请先建立或启用库房。");
        JSONObject material = new JSONObject().put("id", Call.newId()).put("name", name).put("spec", spec).put("unit", unit)
            .put("warehouse", at).put("balance", 0).put("creator", call.uid()).put("custodianId", "");
        call.history(material, "建立物资档案", "");
        call.rows("materials").put(material);
        return material.getString("id");
    }

    // {type, warehouse, date, handler, confirmer, note, items[{material, quantity}], returnOf?}: one slip, balances move.
    static Object create(Call call) throws Exception {
        keeper(call, "warehouse");
        JSONObject in = call.payload;
        String type = in.optString("type");
        if (!PREFIX.containsKey(type)) throw new HostError(400, "单据类型无效。");
        JSONObject warehouse = active(call, in.optString("warehouse"));
        String date = in.optString("date").trim();
        if (!day(date) || date.compareTo(today()) > 0) throw new HostError(400, "登记日期无效或晚于今天。");
        String handler = in.optString("handler").trim(), confirmer = in.optString("confirmer").trim();
        if (handler.isEmpty() || confirmer.isEmpty()) throw new HostError(400, "经办人和确认人必填。");
        if (in.optString("note").length() > 2000) throw new HostError(400, "备注最多2000字。");
        JSONObject source = null;
        if ("return".equals(type)) {
            source = call.find("stockDocuments", in.optString("returnOf"));
            if (!"out".equals(source.optString("type")) && !"labor".equals(source.optString("type"))
                    || source.has("reversedBy") || source.has("reversalOf")
                    || !source.optString("warehouse").equals(warehouse.optString("id"))) {
                throw new HostError(400, "退料须关联本库房未冲销的出库或劳保发放单。");
            }
        }
        JSONArray asked = in.optJSONArray("items");
        if (asked == null || asked.length() == 0) throw new HostError(400, "至少选择一行物资。");
        if (asked.length() > 50) throw new HostError(400, "一张单据最多50行。");
        JSONArray items = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject line = asked.getJSONObject(i);
            JSONObject material = call.find("materials", line.optString("material"));
            if (!material.optString("warehouse").equals(warehouse.optString("id"))) throw new HostError(400, "请选择物资。");
            if (!seen.add(material.getString("id"))) throw new HostError(400, "同张单据同一物资请合并数量。");
            long quantity = quantity(line.optString("quantity"));
            if (("out".equals(type) || "labor".equals(type)) && material.optLong("balance") < quantity) {
                throw new HostError(400, "库存不足：" + material.optString("name") + "；最大可出 " + shown(material.optLong("balance")));
            }
            if (source != null && quantity > remaining(call, source, material.getString("id"))) {
                throw new HostError(400, "超过剩余可退：" + material.optString("name") + "；最大可退 " + shown(remaining(call, source, material.getString("id"))));
            }
            items.put(new JSONObject().put("material", material.getString("id")).put("name", material.optString("name"))
                .put("spec", material.optString("spec")).put("unit", material.optString("unit")).put("quantity", quantity));
        }
        JSONObject doc = slip(call, PREFIX.get(type), type, date, warehouse, items).put("handler", handler)
            .put("confirmer", confirmer).put("note", in.optString("note"));
        if (source != null) doc.put("returnOf", source.getString("id")).put("returnOfNumber", source.optString("number"));
        move(call, items, "in".equals(type) || "return".equals(type) ? 1 : -1);
        call.history(doc, ACTION.get(type), "");
        call.rows("stockDocuments").put(doc);
        return doc.getString("id");
    }

    // {id, note}: a reversal slip undoes the original's balances; the original stays, marked reversedBy.
    static Object reverse(Call call) throws Exception {
        keeper(call, "warehouse");
        JSONObject original = call.find("stockDocuments", call.payload.optString("id"));
        String note = note(call);
        if (original.has("reversalOf") || original.has("reversedBy")) throw new HostError(400, "冲销单和已冲销单据不能再冲销。");
        JSONObject warehouse = active(call, original.optString("warehouse"));
        JSONArray docs = call.rows("stockDocuments");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (original.getString("id").equals(doc.optString("returnOf")) && !doc.has("reversedBy")) {
                throw new HostError(400, "原单已有退料，请先冲销退料单。");
            }
        }
        String type = original.optString("type");
        int sign = "in".equals(type) || "return".equals(type) ? -1 : 1;
        JSONArray items = new JSONArray(original.optJSONArray("items") == null ? "[]" : original.getJSONArray("items").toString());
        for (int i = 0; sign < 0 && i < items.length(); i++) {
            JSONObject material = call.find("materials", items.getJSONObject(i).optString("material"));
            if (material.optLong("balance") < items.getJSONObject(i).optLong("quantity")) {
                throw new HostError(400, "库存不足：" + material.optString("name") + "；最大可冲销 " + shown(material.optLong("balance")));
            }
        }
        JSONObject doc = slip(call, "CX", type, today(), warehouse, items).put("handler", original.optString("handler"))
            .put("confirmer", original.optString("confirmer")).put("note", note).put("reversalOf", original.getString("id"));
        move(call, items, sign);
        call.history(doc, "整单冲销 " + original.optString("number"), note);
        call.history(original, "已冲销", note);
        original.put("reversedBy", doc.getString("id"));
        docs.put(doc);
        return doc.getString("id");
    }

    // {source, note}: the slip goes to finance as a submitted receipt.
    static Object submit(Call call) throws Exception {
        if (call.client()) throw new HostError(403, "甲方不能修改施工方原始记录");
        if (!call.role("warehouse", "manager")) throw new HostError(403, "只有库管或项目负责人可提交库存单据");
        JSONObject doc = call.find("stockDocuments", call.payload.optString("source"));
        String note = call.payload.optString("note").trim();
        if (note.isEmpty()) throw new HostError(400, "请填写提交说明。");
        if (doc.has("reversalOf")) throw new HostError(400, "冲销单不提交财务接收。");
        JSONArray receipts = call.rows("financeReceipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            if (doc.getString("id").equals(receipt.optString("source")) && !"returned".equals(receipt.optString("status"))) {
                throw new HostError(400, "此单据已提交财务接收。");
            }
        }
        JSONObject receipt = new JSONObject().put("id", Call.newId()).put("source", doc.getString("id"))
            .put("status", "submitted").put("note", note).put("creator", call.uid());
        call.history(receipt, "提交财务接收", note);
        receipts.put(receipt);
        return receipt.getString("id");
    }

    // {id}: finance confirms it has the slip.
    static Object receive(Call call) throws Exception {
        if (call.client()) throw new HostError(403, "甲方账号不能办理项目财务操作");
        call.need("finance_entry", "finance", "budgeter", "cashier");
        JSONObject receipt = call.find("financeReceipts", call.payload.optString("id"));
        if (!"submitted".equals(receipt.optString("status"))) throw new HostError(400, "此单据不在待接收状态。");
        receipt.put("status", "received").put("received", new JSONObject().put("by", call.uid())
            .put("name", call.account.optString("name")).put("at", Call.now()));
        call.history(receipt, "财务接收", "");
        return null;
    }

    // {id, pass, note}: a reviewer other than the receiver passes (checked) or returns it (returned).
    static Object check(Call call) throws Exception {
        if (call.client()) throw new HostError(403, "甲方账号不能办理项目财务操作");
        if (!call.role("finance_review")) throw new HostError(403, "缺少财务复核授权");
        JSONObject receipt = call.find("financeReceipts", call.payload.optString("id"));
        if (!"received".equals(receipt.optString("status"))) throw new HostError(400, "此单据不在待核对状态。");
        JSONObject received = receipt.optJSONObject("received");
        if (received != null && call.uid().equals(received.optString("by"))) throw new HostError(403, "接收人与复核人必须不同");
        boolean pass = call.payload.optBoolean("pass");
        String note = call.payload.optString("note").trim();
        receipt.put("status", pass ? "checked" : "returned").put("checked", new JSONObject().put("by", call.uid())
            .put("name", call.account.optString("name")).put("at", Call.now()).put("pass", pass).put("note", note));
        call.history(receipt, pass ? "核对通过" : "核对退回", note);
        return null;
    }

    /** A new slip: number PREFIX-yyyyMMdd-NNN, the warehouse's current name, who registered it. */
    static JSONObject slip(Call call, String prefix, String type, String date, JSONObject warehouse, JSONArray items) throws Exception {
        String stem = prefix + "-" + date.replace("-", "") + "-";
        int n = 1;
        JSONArray docs = call.rows("stockDocuments");
        for (int i = 0; i < docs.length(); i++) if (docs.getJSONObject(i).optString("number").startsWith(stem)) n++;
        return new JSONObject().put("id", Call.newId()).put("number", stem + String.format(Locale.ROOT, "%03d", n))
            .put("type", type).put("date", date).put("warehouse", warehouse.getString("id"))
            .put("warehouseName", warehouse.optString("name")).put("items", items).put("files", new JSONArray())
            .put("creator", call.uid()).put("custodianId", "").put("creatorName", call.account.optString("name"))
            .put("created", Call.now());
    }

    static void move(Call call, JSONArray items, int sign) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject material = call.find("materials", item.optString("material"));
            material.put("balance", material.optLong("balance") + sign * item.optLong("quantity"));
        }
    }

    /** What of the source's line for this material is not yet returned by an unreversed return. */
    static long remaining(Call call, JSONObject source, String material) throws Exception {
        long left = 0;
        JSONArray items = source.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (material.equals(items.getJSONObject(i).optString("material"))) left = items.getJSONObject(i).optLong("quantity");
        }
        JSONArray docs = call.rows("stockDocuments");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (!source.getString("id").equals(doc.optString("returnOf")) || doc.has("reversedBy")) continue;
            JSONArray lines = doc.optJSONArray("items");
            for (int j = 0; lines != null && j < lines.length(); j++) {
                if (material.equals(lines.getJSONObject(j).optString("material"))) left -= lines.getJSONObject(j).optLong("quantity");
            }
        }
        return Math.max(0, left);
    }

    /** "12.5" -> 12500 thousandths; at most 7 digits and 3 decimals, above zero. */
    static long quantity(String text) throws Exception {
        if (!text.matches("\\d{1,7}(\\.\\d{1,3})?")) throw new HostError(400, "数量必须是正数，最多三位小数。");
        long value = new BigDecimal(text).movePointRight(3).longValueExact();
        if (value <= 0) throw new HostError(400, "数量必须大于零。");
        return value;
    }

    static String shown(long milli) {
        return BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString();
    }

    static boolean day(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        try { return text.matches("\\d{4}-\\d{2}-\\d{2}") && format.parse(text) != null; } catch (Exception bad) { return false; }
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /** The stock and material CSV: readable quantities (not thousandths) and the names shown on screen. */
    static byte[] csv(Call call, String kind, List<JSONObject> records) throws Exception {
        StringBuilder out = new StringBuilder("\uFEFF");
        boolean materials = "material".equals(kind);
        line(out, materials ? new String[]{"物资", "规格", "单位", "库房", "当前库存"}
            : new String[]{"单号", "类型", "日期", "库房", "经办人", "确认人", "备注", "物资", "规格", "单位", "数量", "关联单号", "状态"});
        for (JSONObject row : records) {
            if (materials) {
                String at = row.optString("warehouse");
                JSONArray all = warehouses(call);
                for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(at)) at = all.getJSONObject(i).optString("name");
                line(out, row.optString("name"), row.optString("spec"), row.optString("unit"), at, shown(row.optLong("balance")));
                continue;
            }
            String state = row.has("reversalOf") ? "冲销单" : row.has("reversedBy") ? "已冲销" : "已登记";
            JSONArray items = row.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                line(out, row.optString("number"), TYPES.getOrDefault(row.optString("type"), row.optString("type")), row.optString("date"),
                    row.optString("warehouseName"), row.optString("handler"), row.optString("confirmer"), row.optString("note"),
                    item.optString("name"), item.optString("spec"), item.optString("unit"), shown(item.optLong("quantity")),
                    row.optString("returnOfNumber"), state);
            }
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void line(StringBuilder out, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i];
            out.append(i == 0 ? "" : ",").append(cell.matches("(?s).*[\",\r\n].*") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
        }
        out.append("\r\n");
    }
}
