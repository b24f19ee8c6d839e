/*
 * Exercises the finance workspace, entry review, attachments, allocation results, summary
 * publishing, CSV export and the hierarchical view, signed in as accounts with different finance
 * permissions. finance enters the east project's finance system, and again signs out through the
 * menu and back in as another account, so one test can pass an entry between creator and reviewer.
 * entry reads an entry's live host record by id, letting tests both check and change host state
 * between screen steps. Two tests call MobileFullBusiness directly to show that an action the
 * screen does not offer is still refused.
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

/** Finance and hierarchical finance (jobs 18.1-18.10, 19.1) against the stand-in host. */
public class FinanceJobsTest extends AppTest {
    static final String EAST = "b1000000000000000000000000000001";
    /**
     * Ids of two seeded entries: STEEL, a draft expense with one attachment, and RENT, an expense
     * waiting for review.
     */
    static final String STEEL = "af000000000000000000000000000001", RENT = "af000000000000000000000000000002";
    /**
     * Account ids compared with an entry's creator and with a publication's recipients.
     */
    static final String FINANCE = "a1000000000000000000000000000005", EXECUTOR = "a1000000000000000000000000000003";

    /** An account in the east project's finance system. */
    AppDriver finance(String user, String password) {
        return signIn(user, password).tap("东区综合楼工程").tap("财务系统");
    }

    /** Signs out, then in as another account, in the finance system. */
    AppDriver again(String user, String password) {
        // Uses the shared driver instead of a caller's AppDriver, so it works from whatever screen
        // the test has reached.
        driver.tap("更多").tap("账号与接入").tap("退出登录");
        return finance(user, password);
    }

    /**
     * Returns null when no entry has this id, so a caller's next getString then fails.
     */
    JSONObject entry(String id) throws Exception {
        JSONArray all = host.project(EAST).getJSONObject("data").getJSONObject("finance").getJSONArray("entries");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void workspaceAndPublishedSummary() {
        String workspace = finance("finance", "finance123").screen();
        // The finance account may draft and export but may not publish summaries.
        assertTrue(workspace, workspace.contains("新建费用草稿") && workspace.contains("钢筋采购预付款 · draft")
            && workspace.contains("导出授权财务明细") && !workspace.contains("发布财务摘要"));
        // 返回项目 brings the project system's header, bar and switch with the board.
        String board = driver.tap("返回项目").screen();
        assertTrue(board, board.contains("工程员工端 · 项目") && board.contains("[财务系统]") && board.contains("[事项]")
            && !board.contains("[待办]"));
        // The executor holds only finance_summary: the workspace is the summary published to him.
        String summary = again("executor", "executor123").screen();
        assertTrue(summary, summary.contains("财务摘要") && summary.contains("第 1 版核算 · 2026-10-01 至 2026-10-31")
            && summary.contains("预算 1500000.00 元") && summary.contains("10月核算摘要"));
    }

    @Test
    public void createsAnExpenseDraftAndRefusesBadAmounts() throws Exception {
        AppDriver app = finance("finance", "finance123").tap("新建费用草稿").type("单据名称", "脚手架租赁").tap("确认");
        // Amounts are checked at entry: zero is refused as not above zero, text is refused as an
        // invalid format, and the wizard stays on the amount step each time.
        assertTrue(app.type("金额", "0").tap("确认").screen().contains("金额必须大于零。"));
        assertTrue(app.type("金额", "abc").tap("确认").screen().contains("金额格式无效。"));
        // A valid amount keeps its two decimals, and the wizard moves on through party, source
        // number and purpose.
        app.type("金额", "2500.50").tap("确认").type("收款方", "宏达架业").tap("确认").type("业务来源编号", "ZL-2026-020").tap("确认");
        app.type("用途及超预算说明", "一季度脚手架租赁").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("脚手架租赁 · expense · draft · 2500.50"));
        JSONArray all = host.project(EAST).getJSONObject("data").getJSONObject("finance").getJSONArray("entries");
        // The new draft is the last entry, and its typed fields sit under draft.
        JSONObject made = all.getJSONObject(all.length() - 1);
        assertEquals(FINANCE, made.getString("creator"));
        assertEquals("2500.50", made.getJSONObject("draft").getString("amount"));
        assertEquals("宏达架业", made.getJSONObject("draft").getString("party"));
    }

    @Test
    public void submitsReturnsAndPassesAnEntry() throws Exception {
        AppDriver app = finance("checker", "checker123").tap("待办").tap("复核 · 模板租赁费").tap("退回");
        app.type("复核意见", "缺少租赁合同").tap("确认保存");
        // Returning with a note moves RENT from review to returned.
        assertEquals("returned", entry(RENT).getString("status"));
        app = again("finance", "finance123").tap("待办").tap("提交 · 模板租赁费");
        // Tapping the submit item puts the returned entry back into review, and the finance
        // account gets no review item for it.
        assertEquals("review", entry(RENT).getString("status"));
        assertFalse(app.screen(), app.screen().contains("复核 · 模板租赁费"));
        app = again("checker", "checker123").tap("待办").tap("复核 · 模板租赁费").tap("通过");
        app.type("复核意见", "合同已补").tap("确认保存");
        assertEquals("approved", entry(RENT).getString("status"));
        // The second review passes it and keeps the note under reviewed.
        assertEquals("合同已补", entry(RENT).getJSONObject("reviewed").getString("note"));
    }

    @Test
    public void refusesReviewingMyOwnEntry() throws Exception {
        // The manager may review, but this entry is his own: no review button, and the host refuses.
        entry(RENT).put("creator", "a1000000000000000000000000000002");
        AppDriver app = finance("manager", "manager123").tap("待办");
        assertTrue(app.screen(), app.screen().contains("目前没有可办理的财务单据。"));
        // Sends the decision command straight to MobileFullBusiness, skipping the missing button,
        // so the host's own check is what refuses it.
        activity.run(() -> MobileFullBusiness.command(activity, "finance.decide",
            new JSONObject().put("id", RENT).put("pass", true).put("note", "")));
        assertTrue(app.idle().screen(), app.screen().contains("须由非当前执行人的内部复核人员办理"));
        // After the refusal the status stays review.
        assertEquals("review", entry(RENT).getString("status"));
    }

    @Test
    public void listsEntriesAndOpensOneWithItsAttachments() throws Exception {
        AppDriver app = finance("finance", "finance123").tap("单据");
        // Each list line joins name, type, status and amount with two decimals.
        assertTrue(app.screen(), app.screen().contains("模板租赁费 · expense · review · 3500.00"));
        String detail = app.tap("钢筋采购预付款 · expense").screen();
        assertTrue(detail, detail.contains("金额：12000.00") && detail.contains("用途：首批钢筋预付款"));
        String files = app.tap("查看本单据附件").screen();
        assertTrue(files, files.contains("财务单据附件 · 钢筋采购预付款") && files.contains("上传附件"));
    }

    @Test
    public void downloadsUploadsAndRemovesAttachments() throws Exception {
        AppDriver app = finance("finance", "finance123").tap("财务单据附件").tap("钢筋采购预付款");
        JSONObject seeded = host.project(EAST).getJSONArray("files").getJSONObject(0);
        // Scans the project's files for the seeded attachment by its id.
        for (int i = 0; !seeded.getString("id").equals("f1000000000000000000000000000006"); i++) seeded = host.project(EAST).getJSONArray("files").getJSONObject(i);
        File saved = File.createTempFile("finance", ".bin");
        app.tap("下载 " + seeded.getString("name")).save(saved.getPath());
        // The downloaded file must be as long as the size the host records for it.
        assertEquals(seeded.getLong("size"), saved.length());
        File picked = new File(saved.getParentFile(), "付款申请单.txt");
        Files.write(picked.toPath(), "付款申请".getBytes(StandardCharsets.UTF_8));
        app.tap("上传附件").file(picked.getPath());
        JSONArray ids = entry(STEEL).getJSONObject("draft").getJSONArray("files");
        // The upload adds a second id to the entry's draft files, after the seeded one.
        assertEquals(2, ids.length());
        // Removing needs a reason; the original itself stays in the project.
        app.tap("钢筋采购预付款 · expense").tap("查看本单据附件").tap("从当前记录移除 付款申请单.txt").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("请填写移除原因。"));
        app.type("移除原因", "重复上传").tap("确认保存");
        // Removing unlinks only the uploaded file, leaving the seeded id alone in the list.
        assertEquals("[\"f1000000000000000000000000000006\"]", entry(STEEL).getJSONObject("draft").getJSONArray("files").toString());
        assertTrue(host.project(EAST).getJSONArray("files").toString().contains("付款申请单.txt"));
    }

    @Test
    public void showsAllocationResultsOnlyWithAllocationView() {
        String results = finance("checker", "checker123").tap("核算").screen();
        // The checker may view allocation results and sees both versions, the newer one first.
        assertTrue(results, results.contains("第 2 版 · 2026-11-01 至 2026-11-30") && results.contains("第 1 版 · 2026-10-01 至 2026-10-31"));
        // The finance account gets the message that covers both a missing permission and an
        // absence of results.
        assertTrue(again("finance", "finance123").tap("核算").screen().contains("当前账号没有核算结果查看权限，或本项目尚无核算结果。"));
    }

    @Test
    public void publishesTheLatestSummaryToChosenRecipients() throws Exception {
        AppDriver app = finance("checker", "checker123").tap("发布").tap("发布最新核算摘要");
        // The recipient list shows two authorised names and leaves out a third.
        assertTrue(app.screen(), app.screen().contains("王建国") && app.screen().contains("李明") && !app.screen().contains("钱会计"));
        // Going on with no recipient picked is refused.
        assertTrue(app.tap("继续填写发布说明").screen().contains("至少选择一名已授权接收人。"));
        app.tap("李明").tap("继续填写发布说明").type("发布说明", "11月核算摘要").tap("确认保存");
        JSONArray publications = host.project(EAST).getJSONArray("publications");
        JSONObject latest = publications.getJSONObject(publications.length() - 1);
        assertEquals("ba000000000000000000000000000002", latest.getString("report"));
        // The latest publication points at the version 2 report, and tapping one name leaves
        // exactly the executor as recipient.
        assertEquals("[\"" + EXECUTOR + "\"]", latest.getJSONArray("recipients").toString());
        String summary = again("executor", "executor123").screen();
        // The executor's workspace now shows the newly published version 2 summary.
        assertTrue(summary, summary.contains("第 2 版核算 · 2026-11-01 至 2026-11-30") && summary.contains("11月核算摘要"));
    }

    @Test
    public void exportsTheFinanceCsvOnlyWithFinanceExport() throws Exception {
        AppDriver app = finance("finance", "finance123").tap("更多").tap("财务资料与导出");
        File csv = File.createTempFile("finance", ".csv");
        app.save(csv.getPath());
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("钢筋采购预付款") && text.contains("模板租赁费") && text.contains("12000.00"));
        app = again("checker", "checker123");
        // The checker lacks finance_export, so the export button is missing.
        assertFalse(app.screen(), app.screen().contains("导出授权财务明细"));
        // Calls the export on the UI thread directly, to check that the app refuses it without the
        // permission and does not merely hide the button.
        activity.runOnUiThread(() -> MobileFullBusiness.exportFinance(activity));
        assertTrue(app.idle().screen().contains("当前账号没有财务导出权限。"));
    }

    @Test
    public void browsesTheHierarchyAndANodeReport() throws Exception {
        AppDriver app = signIn("manager", "manager123").tap("东区综合楼工程").tap("更多").tap("分层财务");
        String index = app.screen();
        // The index lists the department, its two disciplines and the projects, with no 矿建 node.
        assertTrue(index, index.contains("项目部 · 项目部") && index.contains("专业 · 土建") && index.contains("专业 · 机电")
            && index.contains("项目 · 西区变电所安装工程") && !index.contains("矿建"));
        // The latest ledger report's figures, and an entry approved since then (dated after its end) adds to the spending.
        entry(RENT).put("status", "approved");
        String east = app.tap("项目 · 东区综合楼工程").screen();
        assertTrue(east, east.contains("预算 1500000.00 元 · 已确认支出 458500.00 元") && east.contains("待收 900000.00 元")
            && east.contains("待付 68500.00 元"));
        String top = app.tap("返回分层财务").tap("项目部 · 项目部").screen();
        // The department records no direct budget of its own: its totals equal the 土建
        // discipline's, and 机电 has a zero budget.
        assertTrue(top, top.contains("预算 1500000.00 元 · 已确认支出 458500.00 元") && top.contains("本层直接发生\n预算 0.00 元")
            && top.contains("土建 · 预算 1500000.00 元 · 支出 458500.00 元") && top.contains("机电 · 预算 0.00 元"));
        // An account with only a published summary sees no hierarchy.
        driver.tap("更多").tap("账号与接入").tap("退出登录");
        // The executor's More menu offers no hierarchy entry at all.
        assertFalse(signIn("executor", "executor123").tap("东区综合楼工程").tap("更多").screen().contains("分层财务"));
    }
}
