/*
 * Signs in through AppTest's shared driver and runs the safety-records and acceptance screens
 * against host data, reading the resulting rows back with row. Person tests browse, create,
 * supplement, upload and export. Acceptance tests create, supplement, review and submit, then
 * switch to client accounts with again to confirm, transfer or return a submission. submitToClient
 * is the shared setup for the client steps, and the tests that use it check its effects on both
 * the submission and the acceptance row.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** People safety records (jobs 16.1-16.5), internal acceptance and client coordination (17.1-17.10) against the stand-in host. */
public class PeopleClientJobsTest extends AppTest {
    /**
     * These are ids used to find rows by id. The tests show PILE starting in internal review,
     * while STAGE and EARTH are moved on by submission.
     */
    static final String EAST = "b1000000000000000000000000000001";
    static final String PILE = "bf000000000000000000000000000001", EARTH = "bf000000000000000000000000000002", STAGE = "bf000000000000000000000000000003";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the first row in data[key] whose field equals value, or null when none does.
     * optString gives "" for a missing field, so an empty value would match rows that lack it.
     */
    JSONObject row(String key, String field, String value) throws Exception {
        JSONArray all = host.project(EAST).getJSONObject("data").getJSONArray(key);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString(field).equals(value)) return all.getJSONObject(i);
        return null;
    }

    AppDriver people() {
        return signIn("safety", "safety123").tap("东区综合楼工程").tap("人员安全档案");
    }

    AppDriver acceptance(String user, String password) {
        return signIn(user, password).tap("东区综合楼工程").tap("甲方协同").tap("内部验收申请");
    }

    /**
     * Signs out through the account screen and back in on the same driver, then reopens the
     * project.
     */
    AppDriver again(String user, String password) {
        driver.tap("更多").tap("账号与接入").tap("退出登录");
        return driver.tap("登录").type("业务账号", user).type("密码", password).tap("登录").tap("东区综合楼工程");
    }

    /** Saves the pending export and returns its bytes. */
    byte[] saved(AppDriver app, String name) throws Exception {
        // The export is saved to a new empty file, and the app must report that it read the file
        // back and checked it before the bytes are returned.
        File file = folder.newFile(name);
        app.save(file.getPath());
        assertTrue(app.screen(), app.screen().contains("已保存并回读核验"));
        return Files.readAllBytes(file.toPath());
    }

    /** The manager sends the client_ready request to 吴甲方 with its linked task. */
    AppDriver submitToClient() {
        // The first confirm opens the task picker. 土方开挖 is selected as the linked task, and two
        // more confirms reach the description step.
        return acceptance("manager", "manager123").tap("土方开挖分项验收").tap("提交甲方验收")
            .tap("确认").tap("土方开挖").tap("确认").tap("确认")
            .type("提交说明", "请甲方验收土方开挖。").tap("确认提交甲方验收");
    }

    @Test
    public void browsesAndFiltersPeople() {
        // A text filter on the name narrows the list to one record, and clearing it before
        // choosing a discipline in the second selector keeps the filters from stacking.
        AppDriver app = people().type("名称、负责人或日期", "张三");
        assertTrue(app.screen(), app.screen().contains("显示 1 条记录"));
        app.tap("清空筛选").select(1, "机电");
        String shown = app.screen();
        assertTrue(shown, shown.contains("李四") && !shown.contains("张三"));
        assertTrue(app.tap("李四").screen().contains("特种作业操作证（电工）"));
    }

    @Test
    public void refusesPeopleWithoutTheSafetyRole() {
        // admin_read sees the tile but not the records
        AppDriver app = signIn("admin", "admin123").tap("东区综合楼工程").tap("人员安全档案");
        assertTrue(app.screen(), app.screen().contains("未获安全档案权限。"));
    }

    @Test
    public void createsAPersonRecord() throws Exception {
        // The free-text field is stored under fields.内容说明, and the discipline is stored as its own
        // field.
        people().tap("新建人员档案").type("人员姓名", "王五").select(1, "矿建").type("工种、培训", "爆破工，持证").tap("保存／确认");
        JSONObject person = row("people", "name", "王五");
        assertEquals("矿建", person.getString("discipline"));
        assertEquals("爆破工，持证", person.getJSONObject("fields").getString("内容说明"));
        assertTrue(driver.screen().contains("王五"));
    }

    @Test
    public void supplementsAPersonAndUploadsItsAttachment() throws Exception {
        AppDriver app = people().tap("李四").tap("补充档案").type("体检", "2026-12 复查合格").tap("保存／确认");
        JSONObject person = row("people", "name", "李四");
        assertEquals("2026-12 复查合格", person.getJSONObject("fields").getString("体检"));
        File card = folder.newFile("电工证.pdf");
        // The attachment only needs PDF header bytes. A successful upload adds one file to the
        // person's files array.
        Files.write(card.toPath(), "%PDF-1.4 card".getBytes(StandardCharsets.UTF_8));
        app.tap("李四").tap("上传档案附件").file(card.getPath());
        assertEquals(1, row("people", "name", "李四").getJSONArray("files").length());
        assertTrue(app.screen().contains("主机已确认上传"));
    }

    @Test
    public void exportsOnePersonInEveryFormat() throws Exception {
        AppDriver app = people().tap("张三");
        // Each pair is a menu label and the text the export must start with. ZIP and Word both
        // start with PK because a .docx is a ZIP, and CSV starts with a byte order mark, decoded
        // here as U+FEFF.
        String[][] formats = {{"ZIP", "PK"}, {"CSV", "\uFEFF"}, {"JSON", "{"}, {"Word", "PK"}, {"打印 HTML", "<!doctype html>"}};
        for (String[] format : formats) {
            app.tap("导出本记录").tap(format[0]);
            String text = new String(saved(app, format[0] + ".out"), StandardCharsets.UTF_8);
            // ZIP and Word content is compressed, so the person's name is looked for only in the
            // plain-text formats.
            assertTrue(format[0], text.startsWith(format[1]) && (format[0].equals("ZIP") || format[0].equals("Word") || text.contains("张三")));
        }
    }

    @Test
    public void exportsTheAuthorisedProject() throws Exception {
        AppDriver app = people().tap("导出授权记录及文件").tap("继续选择保存位置");
        // ISO-8859-1 maps each byte to one character, so entry names stored in the ZIP headers can
        // be found as text.
        String zip = new String(saved(app, "project.zip"), StandardCharsets.ISO_8859_1);
        assertTrue(zip.contains("person.json") && zip.contains("acceptance.json"));
    }

    @Test
    public void opensTheCoordinationHub() {
        String shown = signIn("manager", "manager123").tap("东区综合楼工程").tap("甲方协同").screen();
        assertTrue(shown, shown.contains("办理与反馈") && shown.contains("内部验收申请"));
    }

    @Test
    public void browsesAndFiltersAcceptances() {
        AppDriver app = acceptance("manager", "manager123");
        assertTrue(app.screen(), app.screen().contains("显示 3 条记录"));
        // The third selector filters by status, and only one of the three acceptances is waiting
        // for internal review.
        String shown = app.select(2, "待内部复核").screen();
        assertTrue(shown, shown.contains("显示 1 条记录") && shown.contains("桩基分项验收"));
    }

    @Test
    public void createsAnAcceptanceLinkedToClosedTasks() throws Exception {
        AppDriver app = acceptance("executor", "executor123").tap("新建独立验收申请").type("名称", "桩基阶段验收")
            .select(1, "阶段").type("范围、依据", "桩基全部完成");
        app.tap("保存／确认");
        // Saving without linked closed tasks is refused with the 1-to-100 rule, and no row is
        // created.
        assertTrue(app.screen(), app.screen().contains("请关联1至100条已闭环事项。"));
        assertEquals(null, row("acceptances", "name", "桩基阶段验收"));
        app.tap("关联已闭环事项（可多选）").tap("桩基检测").tap("确认").tap("保存／确认");
        JSONObject created = row("acceptances", "name", "桩基阶段验收");
        assertEquals("draft", created.getString("status"));
        // After a closed task is linked, the new acceptance is saved as a draft with that task's
        // id first in its tasks array.
        assertEquals("c0000000000000000000000000000003", created.getJSONArray("tasks").getString(0));
    }

    @Test
    public void supplementsAndSubmitsForInternalReview() throws Exception {
        AppDriver app = acceptance("executor", "executor123").tap("基础阶段验收").tap("补充验收说明")
            .type("验收范围和补充说明", "含桩基与土方。").tap("保存／确认");
        assertEquals("含桩基与土方。", row("acceptances", "id", STAGE).getString("description"));
        app.tap("基础阶段验收").tap("提交内部复核").tap("确认");
        assertEquals("internal_review", row("acceptances", "id", STAGE).getString("status"));
    }

    @Test
    public void reviewsAnAcceptanceAndNeedsAnOpinion() throws Exception {
        // Confirming a review with an empty opinion is refused and leaves the status at
        // internal_review.
        AppDriver app = acceptance("safety", "safety123").tap("桩基分项验收").tap("复核验收申请").tap("确认复核");
        assertTrue(app.screen(), app.screen().contains("请填写复核意见。"));
        assertEquals("internal_review", row("acceptances", "id", PILE).getString("status"));
        app.type("复核意见", "资料齐全。").tap("确认复核");
        assertEquals("client_ready", row("acceptances", "id", PILE).getString("status"));
    }

    @Test
    public void submitsToTheClientWithReleasedItems() throws Exception {
        submitToClient();
        JSONObject submission = row("submissions", "source", EARTH);
        assertEquals("pending", submission.getString("status"));
        // The submission is pending with the handler and related task chosen in submitToClient,
        // and the acceptance moves to client_review.
        assertEquals("a1000000000000000000000000000008", submission.getString("handler"));
        assertEquals("c0000000000000000000000000000005", submission.getJSONArray("relatedTasks").getString(0));
        assertEquals("client_review", row("acceptances", "id", EARTH).getString("status"));
    }

    @Test
    public void exportsAnAcceptance() throws Exception {
        AppDriver app = acceptance("manager", "manager123").tap("桩基分项验收").tap("导出本记录").tap("JSON");
        assertTrue(new String(saved(app, "acceptance.json"), StandardCharsets.UTF_8).contains("桩基分项验收"));
    }

    @Test
    public void clientConfirmsFromTheInbox() throws Exception {
        submitToClient();
        // The client's inbox lists acceptance requests and diary items, and a confirmation marks
        // both the submission and its acceptance as confirmed.
        String inbox = again("client", "client123").tap("甲方协同").tap("办理与反馈").screen();
        assertTrue(inbox, inbox.contains("验收申请") && inbox.contains("施工日志"));
        driver.tap("验收申请").tap("甲方确认").type("办理意见", "同意。").tap("确认");
        assertEquals("confirmed", row("submissions", "source", EARTH).getString("status"));
        assertEquals("confirmed", row("acceptances", "id", EARTH).getString("status"));
    }

    @Test
    public void clientReturnsAndTransfers() throws Exception {
        submitToClient();
        again("client", "client123").tap("甲方协同").tap("办理与反馈").tap("验收申请").tap("转接甲方办理人")
            .tap("陈甲方").type("转接说明", "请陈工办理。").tap("确认");
        // A transfer only changes the handler. The second client account can then open the same
        // request and return it, which marks the submission and the acceptance as returned.
        assertEquals("a100000000000000000000000000000b", row("submissions", "source", EARTH).getString("handler"));
        again("client2", "client234").tap("甲方协同").tap("办理与反馈").tap("验收申请").tap("甲方退回")
            .type("退回原因", "缺少检测报告。").tap("确认");
        assertEquals("returned", row("submissions", "source", EARTH).getString("status"));
        assertEquals("returned", row("acceptances", "id", EARTH).getString("status"));
    }
}
