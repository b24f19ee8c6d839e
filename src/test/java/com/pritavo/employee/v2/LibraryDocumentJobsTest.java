/*
 * Covers the professional library, documents copied from templates, the template library and task
 * handling, all on the east project. at signs in with a password formed from the user name and
 * opens a board tile, and as calls activity.menu() before doing the same for another account. open
 * presses the 查看 button inside a card found by its view tag. record returns a host record by name
 * or title, and last reads the newest element of one of its arrays, so tests can compare host
 * history and versions with what the screen shows. saved answers a save request with a temporary
 * file and returns its bytes for format checks.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Library (12.1-12.4, 12.6, 12.7), documents and templates (13.1-13.13) and task handling (19.2) against the stand-in host. */
public class LibraryDocumentJobsTest extends AppTest {
    static final String EAST = "b1000000000000000000000000000001";

    /** Signed in, on a board tile of the east project. */
    AppDriver at(String user, String tile) {
        // Every account used here has its name followed by 123 as its password.
        return signIn(user, user + "123").tap("东区综合楼工程").tap(tile);
    }

    /** Signs in again as another account, on a board tile. */
    AppDriver as(String user, String tile) {
        // activity.menu() runs before signing in again; tests use this to switch accounts between
        // the steps of a review.
        activity.menu();
        return at(user, tile);
    }

    /** The host's live record of data[key] with this name. */
    JSONObject record(String key, String name) throws Exception {
        JSONArray rows = host.project(EAST).getJSONObject("data").getJSONArray(key);
        // Matches name and falls back to title for records without a name. It throws instead of
        // returning null when none match.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString("name", rows.getJSONObject(i).optString("title")).equals(name)) return rows.getJSONObject(i);
        throw new AssertionError("no " + key + " named " + name);
    }

    /** Opens the card of this name (a document or a template) by its 查看 button. */
    AppDriver open(AppDriver app, String name) {
        // The card's tag is module-card: plus its name. findViewWithTag returns null when no card
        // has it, and the test then fails at getChildCount.
        ViewGroup card = activity.content.findViewWithTag("module-card:" + name);
        for (int i = 0; i < card.getChildCount(); i++) {
            // Clicks every child button whose text starts with 查看.
            if (card.getChildAt(i) instanceof Button && ((Button) card.getChildAt(i)).getText().toString().startsWith("查看")) card.getChildAt(i).performClick();
        }
        return app.idle();
    }

    String last(JSONObject record, String key, String field) throws Exception {
        JSONArray rows = record.getJSONArray(key);
        // Returns the empty string when the newest element lacks the field, and throws when the
        // array is empty.
        return rows.getJSONObject(rows.length() - 1).optString(field);
    }

    /** Answers the save request and returns the bytes the app wrote. */
    byte[] saved(AppDriver app, String name) throws Exception {
        // The name becomes the temporary file's suffix, so the file keeps its extension.
        File file = File.createTempFile("export-", name);
        app.save(file.getPath());
        // Fails the test unless the app reports that it saved the file and read it back.
        assertTrue(app.screen(), app.screen().contains("已保存并回读核验"));
        return Files.readAllBytes(file.toPath());
    }

    // ---- library ----

    @Test
    public void browsesAndFiltersTheLibrary() throws Exception {
        AppDriver app = at("executor", "专业资料库");
        String list = app.screen();
        // The executor sees two records, and the photo record is not listed.
        assertTrue(list, list.contains("工程技术资料 · 2") && list.contains("资料记录 · 2") && !list.contains("基础施工现场照片"));
        app.tap("查询名称、记录人及分类").type("名称、记录人、分类", "桩基").tap("查询");
        list = app.screen();
        // Searching for 桩基 leaves only the one record whose name matches.
        assertTrue(list, list.contains("资料记录 · 1") && list.contains("桩基检测报告") && !list.contains("基础专项施工方案"));
        app.tap("重置筛选").tap("查看此资料库");
        // Resetting the filter and reopening the library brings back both records.
        assertTrue(app.screen().contains("资料记录 · 2"));
    }

    @Test
    public void createsALibraryRecordOnlyWithAName() throws Exception {
        AppDriver app = at("executor", "专业资料库").tap("新增资料").tap("保存");
        // Saving with no name is refused.
        assertTrue(app.screen().contains("请填写资料名称。"));
        // Selector 1 sets discipline, 2 domain, 3 group and 4 category, as the assertion below
        // reads them back.
        app.type("资料名称", "钢筋进场复试报告").type("内容说明", "HRB400 复试合格").select(1, "土建")
            .select(2, "工程技术资料").select(3, "检验试验").select(4, "见证取样").tap("保存");
        assertTrue(app.screen(), app.screen().contains("主机已确认保存，列表已刷新。") && app.screen().contains("钢筋进场复试报告"));
        JSONObject made = record("library", "钢筋进场复试报告");
        // New ids are 32 lowercase hex characters.
        assertTrue(made.getString("id").matches("[a-f0-9]{32}"));
        assertEquals("a1000000000000000000000000000003", made.getString("creator"));
        assertEquals("工程技术资料/检验试验/见证取样/土建", made.getString("domain") + "/" + made.getString("group") + "/"
            + made.getString("category") + "/" + made.getString("discipline"));
        assertEquals("HRB400 复试合格", made.getJSONObject("fields").getString("内容说明"));
        // A new record starts with one version and one history entry for its creation.
        assertEquals(1, made.getJSONArray("versions").length());
        assertEquals("新增资料", last(made, "history", "action"));
    }

    @Test
    public void supplementsAndReclassifiesARecord() throws Exception {
        AppDriver app = at("executor", "专业资料库").tap("查看资料").tap("补充内容").type("内容说明", "补充：基坑监测方案附后。").tap("保存");
        JSONObject plan = record("library", "基础专项施工方案");
        assertEquals("补充：基坑监测方案附后。", plan.getJSONObject("fields").getString("内容说明"));
        // Supplementing replaces the field and adds a second version.
        assertEquals(2, plan.getJSONArray("versions").length());

        app.tap("查看资料").tap("调整分类").select(2, "施工方案").select(3, "技术交底").tap("保存分类");
        plan = record("library", "基础专项施工方案");
        assertEquals("技术交底", plan.getString("category"));
        // Reclassifying changes the category and records the action in history.
        assertEquals("调整分类", last(plan, "history", "action"));
    }

    @Test
    public void showsARecordAndItsHistoryVersion() throws Exception {
        String detail = at("executor", "专业资料库").tap("查看资料").screen();
        assertTrue(detail, detail.contains("1#楼基础钢筋、模板及基坑安全专项方案。"));
        assertTrue(driver.tap("记录信息").screen().contains("李明 · 2026-11-20 10:00"));
        assertTrue(driver.tap("历史").screen().contains("新增资料"));
        String version = driver.tap("版本").tap("V1 · ").screen();
        // Opening V1 shows the content as it was then filled in, with its own Word export.
        assertTrue(version, version.contains("V1 · 基础专项施工方案") && version.contains("当时填写内容") && version.contains("[导出本版填写内容 Word]"));
    }

    @Test
    public void exportsTheLibraryAsZipAndARecordAsWord() throws Exception {
        AppDriver app = at("executor", "专业资料库").tap("导出当前授权资料记录及原件 ZIP");
        // ZIP files, and so .docx files, begin with the bytes PK, so a first byte of 'P' checks
        // the format.
        assertEquals('P', saved(app, "library.zip")[0]);
        assertEquals('P', saved(app.tap("查看资料").tap("导出填写内容 Word"), "plan.docx")[0]);
    }

    // ---- documents ----

    @Test
    public void browsesAndFiltersDocuments() throws Exception {
        AppDriver app = at("executor", "资料事项");
        assertTrue(app.screen(), app.screen().contains("一层模板支设检查记录") && app.screen().contains("钢筋隐蔽验收记录表 V1"));
        app.tap("查询资料名称、关联事项和状态").select(1, "已归档").tap("查询");
        // The first selector filters by status, and only archived documents remain.
        assertTrue(app.screen(), app.screen().contains("1#楼基础垫层验收记录") && !app.screen().contains("一层模板支设检查记录"));
    }

    @Test
    public void createsACopyFromAPublishedTemplateInFourSteps() throws Exception {
        AppDriver app = at("executor", "资料事项").tap("从已发布模板生成独立副本");
        String tasks = app.screen();
        // The task step offers 一层模板支设 and leaves out two other tasks.
        assertTrue(tasks, tasks.contains("一层模板支设") && !tasks.contains("桩基检测") && !tasks.contains("二层砌体施工"));
        // The four steps are task, template, confirmation and name. A name made of one space is
        // refused as empty.
        app.tap("一层模板支设").tap("钢筋隐蔽验收记录表").tap("确认另建").type("资料名称", " ").tap("保存");
        assertTrue(app.screen().contains("请填写资料名称。"));
        app.type("资料名称", "一层梁钢筋隐蔽验收记录").tap("保存");
        JSONObject copy = record("documents", "一层梁钢筋隐蔽验收记录");
        assertEquals("draft", copy.getString("status"));
        // The copy records its task id and the template version it came from, and it takes over
        // the template's fields.
        assertEquals("c0000000000000000000000000000002", copy.getString("task"));
        assertEquals(1, copy.getInt("sourceVersion"));
        assertTrue(copy.getJSONObject("fields").has("钢筋规格"));
    }

    @Test
    public void fillsInADraftWithANewField() throws Exception {
        AppDriver app = at("executor", "资料事项").tap("查看资料与办理").tap("继续填写").type("验收意见", "钢筋间距符合设计。")
            .tap("增加结构化字段").type("字段名称", "验收日期").tap("确认");
        app.type("验收日期", "2026-12-16").tap("保存");
        JSONObject fields = record("documents", "1#楼基础钢筋隐蔽验收记录").getJSONObject("fields");
        assertEquals("钢筋间距符合设计。", fields.getString("验收意见"));
        assertEquals("2026-12-16", fields.getString("验收日期"));
    }

    @Test
    public void reviewByAnotherReturnsThenTheOwnerResubmitsAndItPasses() throws Exception {
        // The task owner cannot review the document of his own task.
        AppDriver app = open(at("executor", "资料事项"), "一层模板支设检查记录");
        // The executor owns this document's task, so the pass button is shown disabled.
        assertTrue(app.screen(), app.screen().contains("[审核通过] (disabled)"));
        open(as("manager", "资料事项"), "一层模板支设检查记录").tap("审核退回").tap("确认");
        // The manager's return is refused while the reason is blank.
        assertTrue(app.screen().contains("请填写原因或意见。"));
        app.type("原因或意见", "钢筋规格未填。").tap("确认");
        JSONObject document = record("documents", "一层模板支设检查记录");
        assertEquals("returned", document.getString("status"));
        // The reason is stored as the note of the newest history entry.
        assertEquals("钢筋规格未填。", last(document, "history", "note"));

        open(as("executor", "资料事项"), "一层模板支设检查记录").tap("提交固定版本审核").tap("确认");
        document = record("documents", "一层模板支设检查记录");
        assertEquals("review", document.getString("status"));
        // Resubmitting fixes a second version and puts the document back under review.
        assertEquals(2, document.getJSONArray("versions").length());

        open(as("manager", "资料事项"), "一层模板支设检查记录").tap("审核通过").type("原因或意见", "同意归档。").tap("确认");
        // The manager's pass archives it.
        assertEquals("archived", record("documents", "一层模板支设检查记录").getString("status"));
        assertTrue(app.screen(), app.tap("记录信息").screen().contains("已归档"));
    }

    @Test
    public void startsARevisionKeepingTheVersions() throws Exception {
        open(at("executor", "资料事项"), "1#楼基础垫层验收记录").tap("发起修订（保留历史）").type("原因或意见", "补充垫层厚度。").tap("确认");
        JSONObject document = record("documents", "1#楼基础垫层验收记录");
        assertEquals("draft", document.getString("status"));
        // A revision of an archived document goes back to draft but keeps its one fixed version.
        assertEquals(1, document.getJSONArray("versions").length());
        assertEquals("发起修订", last(document, "history", "action"));
    }

    @Test
    public void exportsADocumentAsWordZipAndVersionWord() throws Exception {
        // Each export is checked only for the ZIP signature: the Word file, the document with its
        // originals, and V1's Word file.
        AppDriver app = open(at("executor", "资料事项"), "1#楼基础垫层验收记录").tap("导出填写内容 Word");
        assertEquals('P', saved(app, "doc.docx")[0]);
        assertEquals('P', saved(app.tap("导出此资料及原件 ZIP"), "doc.zip")[0]);
        assertEquals('P', saved(app.tap("版本").tap("V1 · ").tap("导出本版填写内容 Word"), "v1.docx")[0]);
    }

    @Test
    public void showsTheClientRecordsOfTheTask() throws Exception {
        String records = open(at("executor", "资料事项"), "1#楼基础钢筋隐蔽验收记录").tap("甲方办理记录").screen();
        // The client records list shows the submission id and note linked to the document's task.
        assertTrue(records, records.contains("bd000000000000000000000000000002") && records.contains("基础钢筋隐蔽验收提请甲方复检"));
    }

    // ---- templates ----

    @Test
    public void browsesTemplatesAndTheirVersions() throws Exception {
        AppDriver app = at("executor", "资料事项").tap("模板库");
        String list = app.screen();
        // The executor sees both published and unpublished templates but cannot create one.
        assertTrue(list, list.contains("已发布 · V1") && list.contains("未发布") && list.contains("[新建模板草稿] (disabled)"));
        assertTrue(app.tap("查看模板及版本").screen().contains("下一版草稿"));
        assertTrue(app.tap("版本").screen().contains("V1 · 2026-11-25 10:00 · 王建国"));
        assertTrue(app.tap("历史").screen().contains("发布 V1"));
    }

    @Test
    public void createsATemplateDraftOnlyWithNameAndPurpose() throws Exception {
        // A name alone is refused because name and purpose are both required.
        AppDriver app = at("manager", "资料事项").tap("模板库").tap("新建模板草稿").type("模板名称", "混凝土浇筑记录").tap("保存");
        assertTrue(app.screen().contains("模板名称和用途必填。"));
        app.type("用途", "混凝土浇筑过程记录").select(1, "土建").tap("保存");
        JSONObject template = record("templates", "混凝土浇筑记录");
        assertFalse(template.getBoolean("active"));
        // A new template is inactive and has no versions.
        assertEquals(0, template.getJSONArray("versions").length());
    }

    @Test
    public void editsTheNextDraftAndPublishesIt() throws Exception {
        AppDriver app = open(at("manager", "资料事项").tap("模板库"), "模板支设检查表").tap("编辑下一版草稿")
            .type("支撑间距", "≤1.2m").tap("保存");
        // The edit is stored in the template's draft, not in a version.
        assertEquals("≤1.2m", record("templates", "模板支设检查表").getJSONObject("draft").getJSONObject("fields").getString("支撑间距"));
        app.tap("发布固定模板版本").type("原因或意见", "首版发布。").tap("确认");
        JSONObject template = record("templates", "模板支设检查表");
        assertTrue(template.getBoolean("active"));
        // Publishing copies the draft into the first version and makes the template active.
        assertEquals("≤1.2m", template.getJSONArray("versions").getJSONObject(0).getJSONObject("fields").getString("支撑间距"));
        // Once the template is active, the disable button appears and the versions tab lists V1.
        assertTrue(app.screen(), app.screen().contains("[停用模板（已有副本不受影响）]") && app.tap("版本").screen().contains("V1 · "));
    }

    @Test
    public void disablesATemplate() throws Exception {
        AppDriver app = open(at("manager", "资料事项").tap("模板库"), "钢筋隐蔽验收记录表").tap("停用模板").type("原因或意见", "改用新版。").tap("确认");
        // Disabling sets active to false and removes the button from the detail.
        assertFalse(record("templates", "钢筋隐蔽验收记录表").getBoolean("active"));
        assertFalse(app.screen().contains("停用模板"));
        // Back in the list, the template is marked disabled, and copies already made are
        // unaffected.
        assertTrue(app.tap("返回").screen().contains("已停用 · 已生成副本不受影响"));
    }

    // ---- tasks ----

    @Test
    public void tasksTabAndLinkedTaskButtonsOpenTheTask() throws Exception {
        AppDriver app = signIn("executor", "executor123").tap("东区综合楼工程").tap("事项");
        assertTrue(app.screen(), app.screen().contains("事项办理") && app.screen().contains("桩基检测") && app.screen().contains("已闭环"));
        String task = app.tap("一层模板支设").screen();
        // An open task offers the handling-note button.
        assertTrue(task, task.contains("一层柱、梁、板模板支设及检查。") && task.contains("办理经过") && task.contains("[处理记录]"));
        // From a document's record info, the linked-task button opens that task.
        task = open(app.tap("看板").tap("资料事项"), "1#楼基础钢筋隐蔽验收记录").tap("记录信息").tap("跳转关联事项").screen();
        assertTrue(task, task.contains("基础钢筋隐蔽验收") && task.contains("1#楼基础钢筋绑扎完成后报验。"));
        task = app.tap("看板").tap("甲方协同").tap("内部验收申请").tap("桩基分项验收").tap("桩基检测").screen();
        // The closed task, reached through the client workspace's acceptance request, shows no
        // handling-note button.
        assertTrue(task, task.contains("检测报告已归档。") && !task.contains("[处理记录]"));
    }

    @Test
    public void addsAHandlingNoteButNeitherAnEmptyOneNorToAClosedTask() throws Exception {
        AppDriver app = signIn("executor", "executor123").tap("东区综合楼工程").tap("事项").tap("一层模板支设").tap("处理记录").tap("确认保存");
        // Saving an empty note is refused.
        assertTrue(app.screen(), app.screen().contains("请填写处理记录。"));
        app.type("处理记录", "模板支设完成，待自检。").tap("确认保存");
        // The saved note becomes the newest history entry of the task.
        assertEquals("模板支设完成，待自检。", last(record("tasks", "一层模板支设"), "history", "note"));

        // The task is closed on the host after the app read it: the host refuses and the app shows why.
        app.tap("基础钢筋隐蔽验收").tap("处理记录");
        record("tasks", "基础钢筋隐蔽验收").put("status", "closed");
        app.type("处理记录", "补充记录。").tap("确认保存");
        // The host's refusal text reaches the screen.
        assertTrue(app.screen(), app.screen().contains("已闭环事项不可修改"));
    }
}
