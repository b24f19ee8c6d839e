/*
 * Exercises the warehouse keeper's stock screens and the finance receipt flow, checking both the
 * screen and the host's stored project data. Helpers read that data: rows() gets one array under
 * the east project's data, row() the first element whose field equals a value, balance() a
 * material's stored balance and warehouse() a warehouse record from the catalogs. Quantities show
 * as decimals on screen but are stored as integer thousandths, so the seeded 12.5 of steel reads
 * 12500, and issuing 2.5 leaves 10000. Slips registered during a test are numbered by prefix,
 * today's date and a sequence, and the first one of the day ends in -001.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Warehouse, stock and stock-to-finance receipts (jobs 14.1-14.10, 15.1-15.3) against the stand-in host. */
public class StockJobsTest extends AppTest {
    /**
     * Ids of seeded records as the host stores them: EAST keys host.project(), and the other two
     * are rows of its materials array.
     */
    static final String EAST = "b1000000000000000000000000000001";
    static final String STEEL = "ac000000000000000000000000000001", HELMET = "ac000000000000000000000000000003";

    /** The warehouse keeper in the east project's 物资仓库. */
    AppDriver stock() {
        return signIn("warehouse", "warehouse123").tap("东区综合楼工程").tap("物资仓库");
    }

    /** A finance account in the east project's finance workspace. */
    AppDriver finance(String user, String password) {
        return signIn(user, password).tap("东区综合楼工程").tap("财务系统");
    }

    /** Signs out, then in as another account, in the finance workspace. */
    AppDriver again(String user, String password) {
        // Taps sign-out on the current driver before finance() signs in again, so a test must
        // already have a session open when it calls this.
        driver.tap("更多").tap("账号与接入").tap("退出登录");
        return finance(user, password);
    }

    /** Fills the open stock editor's names and first line, then asks for the check. */
    AppDriver fill(AppDriver app, String quantity) {
        // Only the two names and the first line's quantity are typed; the check step applies the
        // quantity rules before anything is registered, and a refusal leaves the editor open to be
        // filled again.
        return app.type("经办人", "李明").type("确认人", "赵库管").type("数量", quantity).tap("提交前核对");
    }

    static String today() {
        // Locale.ROOT keeps the digits ASCII whatever the default locale, to match the date part
        // of new slip numbers.
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    }

    JSONArray rows(String key) throws Exception {
        return host.project(EAST).getJSONObject("data").getJSONArray(key);
    }

    JSONObject row(String key, String field, String value) throws Exception {
        JSONArray all = rows(key);
        // Returns the first matching element, or null when none matches; optString yields an empty
        // string for a missing field, so such rows never match a non-empty value.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString(field).equals(value)) return all.getJSONObject(i);
        return null;
    }

    long balance(String material) throws Exception {
        return row("materials", "id", material).getLong("balance");
    }

    JSONObject warehouse(String name) throws Exception {
        JSONArray all = host.project(EAST).getJSONObject("catalogs").getJSONArray("warehouseRecords");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void browsesAndFiltersStockAndSlips() throws Exception {
        AppDriver app = stock();
        assertTrue(app.screen(), app.screen().contains("当前库存 12.5") && app.screen().contains("安全帽"));
        String material = app.tap("物资详情与流水").screen();
        assertTrue(material, material.contains("入库 · RK-20261201-001") && material.contains("出库 · CK-20261205-001"));
        app.tap("返回");
        String slips = app.tap("全部出入库").screen();
        assertTrue(slips, slips.contains("RK-20261201-001") && slips.contains("CK-20261205-001") && slips.contains("LB-20261206-001"));
        app.tap("筛选库房、物资／单号、日期及经办人").type("开始日期", "2026-12-06").type("结束日期", "2026-12-01").tap("查询");
        assertTrue(app.screen().contains("请使用有效日期，结束日期不早于开始日期。"));
        String filtered = app.type("开始日期", "").type("结束日期", "").type("物资／规格", "李明").tap("查询").screen();
        assertTrue(filtered, filtered.contains("CK-20261205-001") && filtered.contains("LB-20261206-001") && !filtered.contains("RK-20261201-001"));
        String slip = app.tap("查看单据").screen();
        assertTrue(slip, slip.contains("出库单 · CK-20261205-001") && slip.contains("钢筋 · HRB400 Φ16") && slip.contains("7.5 吨"));
    }

    @Test
    public void registersInOutAndLaborSlipsAndRefusesBadQuantities() throws Exception {
        AppDriver app = stock().tap("新增登记").tap("出库");
        // Refusals in turn: more than three decimals, zero, and more than the 12.5 in stock. Each
        // one leaves the editor open, so the same editor is refilled for the next quantity.
        assertTrue(fill(app, "1.2345").screen().contains("数量必须是正数，最多三位小数。"));
        assertTrue(fill(app, "0").screen().contains("数量必须大于零。"));
        assertTrue(fill(app, "13").screen().contains("库存不足：钢筋；最大可出 12.5"));
        String check = fill(app, "2.5").screen();
        assertTrue(check, check.contains("核对后登记 · 1 行") && check.contains("钢筋 · HRB400 Φ16 · 2.5 吨"));
        app.tap("确认登记");
        // 12.5 − 2.5 = 10, stored as 10000 thousandths; the slip's line holds 2.5 as 2500.
        assertEquals(10000, balance(STEEL));
        String number = "CK-" + today() + "-001";
        JSONObject out = row("stockDocuments", "number", number);
        assertEquals("一号库房", out.getString("warehouseName"));
        assertEquals("钢筋", out.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals(2500, out.getJSONArray("items").getJSONObject(0).getLong("quantity"));
        // A newly registered slip carries neither reversal link.
        assertFalse(out.has("reversalOf") || out.has("reversedBy"));

        // A labor issue of 4 helmets takes their balance down to 46000, so it was 50000 before.
        fill(app.tap("新增登记").tap("劳保发放").select(2, "安全帽"), "4").tap("确认登记");
        assertEquals(46000, balance(HELMET));
        app.tap("当前库存").tap("物资详情与流水").tap("登记入库");
        // A receipt of 0.125 adds 125 to 10000, giving 10125, and becomes the first RK slip of
        // today.
        fill(app, "0.125").tap("确认登记");
        assertEquals(10125, balance(STEEL));
        assertTrue(app.tap("全部出入库").screen().contains("RK-" + today() + "-001"));
    }

    @Test
    public void registersAReturnAgainstItsOriginalSlip() throws Exception {
        AppDriver app = stock().tap("新增登记").tap("退料").tap("CK-20261205-001");
        assertTrue(app.screen(), app.screen().contains("原单：CK-20261205-001"));
        // The original slip issued 7.5, so returning 8 is refused.
        assertTrue(fill(app, "8").screen().contains("超过剩余可退：钢筋；最大可退 7.5"));
        fill(app, "3").tap("确认登记");
        // Returning 3 adds 3000 to 12500, giving 15500.
        assertEquals(15500, balance(STEEL));
        // The return points at its original slip both by id and by number.
        JSONObject back = row("stockDocuments", "type", "return");
        assertEquals("ad000000000000000000000000000002", back.getString("returnOf"));
        assertEquals("CK-20261205-001", back.getString("returnOfNumber"));
        app.tap("退料").tap("查看单据");
        assertTrue(app.screen(), app.screen().contains("退料关联原单") && app.screen().contains("CK-20261205-001"));
        // From the original slip: what remains returnable is the issue less the return, 4.5.
        app.tap("查看关联单据").tap("登记退料");
        assertTrue(fill(app, "4.6").screen().contains("超过剩余可退：钢筋；最大可退 4.5"));
    }

    @Test
    public void reversesASlip() throws Exception {
        AppDriver app = stock().tap("劳保发放").tap("查看单据").tap("整单冲销后另行登记更正");
        app.type("原因或意见", "发放人数登记错误").tap("确认");
        // Reversing the labor slip raises helmets from 50000 to 60000, so that slip had issued 10;
        // the original and the reversal then point at each other by id.
        assertEquals(60000, balance(HELMET));
        JSONObject original = row("stockDocuments", "number", "LB-20261206-001");
        JSONObject reversal = row("stockDocuments", "reversalOf", original.getString("id"));
        assertEquals(reversal.getString("id"), original.getString("reversedBy"));
        assertTrue(reversal.getString("number").startsWith("CX-"));
        String list = app.screen();
        assertTrue(list, list.contains("冲销单") && list.contains("已冲销"));
        // Once a slip is reversed, its reversal action is still shown but disabled.
        assertTrue(app.tap("查看单据").screen().contains("[整单冲销后另行登记更正] (disabled)"));
    }

    @Test
    public void createsAMaterialRecord() throws Exception {
        AppDriver app = stock().tap("建立物资档案").tap("保存档案");
        assertTrue(app.screen().contains("物资名称和单位必填。"));
        app.type("物资名称", "中砂").type("规格", "细度模数2.6").type("计量单位", "方").tap("保存档案");
        assertTrue(app.screen(), app.screen().contains("中砂") && app.screen().contains("细度模数2.6 · 方 · 一号库房"));
        JSONObject sand = row("materials", "name", "中砂");
        // A new material starts with balance 0 and is placed in the first warehouse.
        assertEquals(0, sand.getLong("balance"));
        assertEquals("ab000000000000000000000000000001", sand.getString("warehouse"));
    }

    @Test
    public void addsAWarehouse() throws Exception {
        AppDriver app = stock().tap("库房设置").tap("新增库房").tap("保存");
        assertTrue(app.screen().contains("请输入库房名称。"));
        app.type("库房名称", "三号库房").tap("保存");
        assertTrue(app.screen(), app.screen().contains("三号库房"));
        assertTrue(warehouse("三号库房").getBoolean("active"));
    }

    @Test
    public void renamesAWarehouse() throws Exception {
        AppDriver app = stock().tap("库房设置").tap("改名").type("新名称", "钢材库").tap("保存");
        // A name alone is refused; a reason must be given as well.
        assertTrue(app.screen().contains("名称与调整原因必填。"));
        app.type("调整原因", "按材料分区").tap("保存");
        assertTrue(app.screen(), app.screen().contains("钢材库"));
        // The renamed record keeps the first warehouse's id; only its name changes.
        assertEquals("ab000000000000000000000000000001", warehouse("钢材库").getString("id"));
        // A slip keeps the name it was registered under.
        assertEquals("一号库房", row("stockDocuments", "number", "RK-20261201-001").getString("warehouseName"));
    }

    @Test
    public void disablesAndReenablesAnEmptyWarehouseOnly() throws Exception {
        AppDriver app = stock().tap("库房设置");
        // The warehouse that still holds stock shows this notice instead of a disable action, so
        // the first disable button tapped belongs to the empty second warehouse, and the first
        // stays active.
        assertTrue(app.screen().contains("此库房仍有库存，不能停用"));
        app.tap("停用库房").type("原因或意见", "暂不使用").tap("确认");
        assertFalse(warehouse("二号库房").getBoolean("active"));
        assertTrue(warehouse("一号库房").getBoolean("active"));
        app.tap("重新启用").type("原因或意见", "恢复使用").tap("确认");
        assertTrue(warehouse("二号库房").getBoolean("active"));
    }

    @Test
    public void exportsTheFilteredCsv() throws Exception {
        AppDriver app = stock().tap("全部出入库").tap("筛选库房、物资／单号、日期及经办人").type("物资／规格", "李明").tap("查询");
        File csv = File.createTempFile("stock", ".csv");
        app.tap("导出当前筛选单据明细 CSV").save(csv.getPath());
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The issue slip's CSV row gives number, type, date, warehouse, handler, confirmer,
        // purpose, material, spec, unit and quantity, with the quantity in display form as 7.5;
        // the filter on the handler's name keeps the seeded receipt slip out.
        assertTrue(text, text.contains("CK-20261205-001,出库,2026-12-05,一号库房,李明,赵库管,基础钢筋领用,钢筋,HRB400 Φ16,吨,7.5")
            && text.contains("LB-20261206-001") && !text.contains("RK-20261201-001"));
        // The screen reports that the file was saved and then read back.
        assertTrue(app.screen().contains("已保存并回读核验"));
    }

    /** The saved ZIP's entries: name to text. */
    static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            // readAllBytes reads only to the end of the current entry; a repeated entry name
            // replaces the earlier text while keeping its first position.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) out.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return out;
    }

    @Test
    public void exportsTheZip() throws Exception {
        File zip = File.createTempFile("stock", ".zip");
        AppDriver app = stock().tap("导出当前授权全部单据及原件 ZIP").save(zip.getPath());
        assertTrue(app.screen().contains("已保存并回读核验"));
        Map<String, String> all = entries(zip);
        // The full export holds stock.json listing the slips and at least one entry under files/.
        assertTrue(all.keySet().toString(), all.get("stock.json").contains("CK-20261205-001") && all.keySet().stream().anyMatch(n -> n.startsWith("files/")));
        // The single-slip export overwrites the same file and holds only the first slip in the
        // list, the seeded receipt slip, not the issue slip.
        app.tap("全部出入库").tap("查看单据").tap("导出本单与原件 ZIP").save(zip.getPath());
        String one = entries(zip).get("stock.json");
        assertTrue(one, one.contains("RK-20261201-001") && !one.contains("CK-20261205-001"));
    }

    @Test
    public void submitsSlipsToFinanceFromTheSlipAndFromTheFinanceWorkspace() throws Exception {
        AppDriver app = stock().tap("劳保发放").tap("查看单据");
        assertTrue(app.screen().contains("暂无财务接收记录。"));
        app.tap("提交财务接收").tap("保存");
        assertTrue(app.screen().contains("请填写提交说明。"));
        app.type("提交说明", "劳保用品发放单").tap("保存");
        assertTrue(app.screen(), app.screen().contains("待财务接收"));
        // Submitting from the slip stores a receipt, keyed by the slip's id as source, with status
        // submitted.
        assertEquals("submitted", row("financeReceipts", "source", "ad000000000000000000000000000003").getString("status"));

        // A slip with no receipt yet, submitted from the finance workspace.
        fill(app.tap("返回").tap("新增登记").tap("入库"), "1").tap("确认登记");
        // The new slip has no finance receipt yet, so it can be picked by number in the finance
        // workspace.
        String number = "RK-" + today() + "-001";
        app = again("manager", "manager123").tap("提交库存单据给财务接收").tap(number);
        app.type("提交说明", "新进钢筋入库单").tap("确认保存");
        String source = row("stockDocuments", "number", number).getString("id");
        assertEquals("submitted", row("financeReceipts", "source", source).getString("status"));
    }

    @Test
    public void financeReceivesASubmittedSlip() throws Exception {
        // Tapping a pending receipt by its source slip receives it: status becomes received, and
        // received.by holds the receiving account's id.
        AppDriver app = finance("finance", "finance123").tap("接收待处理库存单据").tap("来源单据 ad000000000000000000000000000001");
        JSONObject receipt = row("financeReceipts", "id", "ae000000000000000000000000000001");
        assertEquals("received", receipt.getString("status"));
        assertEquals("a1000000000000000000000000000005", receipt.getJSONObject("received").getString("by"));
        String workspace = app.tap("返回财务工作区").screen();
        assertTrue(workspace, workspace.contains("库存单据财务协同 · received · 来源 ad000000000000000000000000000001"));
    }

    @Test
    public void checksReceivedSlipsPassAndReturn() throws Exception {
        // Finance receives the first source's receipt first, so the checker has it to return
        // later.
        finance("finance", "finance123").tap("接收待处理库存单据").tap("来源单据 ad000000000000000000000000000001");
        AppDriver app = again("checker", "checker123").tap("复核已接收库存单据").tap("来源单据 ad000000000000000000000000000002");
        // Passing a received receipt sets its status to checked.
        app.tap("通过").type("核对意见", "数量与签字单一致").tap("确认保存");
        assertEquals("checked", row("financeReceipts", "id", "ae000000000000000000000000000002").getString("status"));
        // The plain 来源单据 tap picks the remaining receipt, which the assertions show is the one
        // received above; returning it stores the note under checked.
        app.tap("返回财务工作区").tap("复核已接收库存单据").tap("来源单据").tap("退回").type("核对意见", "缺少签字单").tap("确认保存");
        JSONObject returned = row("financeReceipts", "id", "ae000000000000000000000000000001");
        assertEquals("returned", returned.getString("status"));
        assertEquals("缺少签字单", returned.getJSONObject("checked").getString("note"));
    }
}
