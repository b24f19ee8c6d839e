/*
 * Drives the app through the construction diary screens and the client's inbox by tapping and
 * typing on labelled views. It then checks both the rendered screen text and the host's project
 * JSON that the app's actions changed. catalog signs in and reaches the diary catalog, open goes
 * on to one discipline's entry, and rows and diary read the host's live data arrays. Several
 * assertions rely on the seeded state: one civil diary, one attachment on it, version 2 as its
 * current content and two seeded diaries in all.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The construction diary (9.1-9.9) and the client's inbox and decisions on a diary (17.9, 17.10). */
public class DiaryJobsTest extends AppTest {
    /**
     * Id of the east project on the host. CIVIL and MEP are the ids of the seeded 土建 and 机电
     * diaries that diary() looks up.
     */
    static final String EAST = "b1000000000000000000000000000001";
    static final String CIVIL = "bc000000000000000000000000000001", MEP = "bc000000000000000000000000000002";
    /**
     * Image bytes written to a temporary file and uploaded as a photo attachment in
     * attachesAPhotoAndADocument.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAgCAIAAADbtmxLAAAAN0lEQVR4nO3OQQ0AMAgEMNQhB02TOhccjyYV0Op5p1R8ICQkJJQeCAkJCaUHQkJCQumBkJDQsg+xd/hqZMWWMAAAAABJRU5ErkJggg==");

    /**
     * Gives each test a fresh directory for uploaded and exported files, removed after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Signs in, enters the east project and opens the diary catalog from the board. */
    AppDriver catalog(String user, String password) {
        return signIn(user, password).tap("东区综合楼工程").tap("施工日志");
    }

    /**
     * Goes one step past catalog: it picks the discipline's diary card by its label, then taps its
     * view button, so discipline must be a label such as 土建 or 机电.
     */
    AppDriver open(String user, String password, String discipline) {
        return catalog(user, password).tap(discipline + "施工日志").tap("查看这条日志");
    }

    /**
     * Reads the host's project on every call, so the result reflects each change the app has made
     * so far. key names an array under data, such as diaries or submissions.
     */
    JSONArray rows(String key) throws Exception {
        return host.project(EAST).getJSONObject("data").getJSONArray(key);
    }

    JSONObject diary(String id) throws Exception {
        // Linear search by id that re-reads the array from the host on each access. It fails the
        // test instead of returning null when no diary matches.
        for (int i = 0; i < rows("diaries").length(); i++) if (rows("diaries").getJSONObject(i).getString("id").equals(id)) return rows("diaries").getJSONObject(i);
        throw new AssertionError("no diary " + id);
    }

    /**
     * Walks the view tree depth first and returns true as soon as one ImageView holds a drawable,
     * so an empty ImageView does not count.
     */
    static boolean hasImage(View view) {
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasImage(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /**
     * Reads every entry of an in-memory ZIP into a map keyed by entry name. readAllBytes stops at
     * the end of the current entry, and a repeated name keeps the last entry's bytes.
     */
    static Map<String, byte[]> unzip(byte[] bytes) throws Exception {
        Map<String, byte[]> out = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) out.put(entry.getName(), zip.readAllBytes());
        }
        return out;
    }

    @Test
    public void browsesTheCatalogWithSearchPagingAndThumbnails() throws Exception {
        // Adds eleven draft civil diaries straight into host data. With the seeded civil diary the
        // card must then report 12 records, which is enough to need a second page.
        for (int day = 1; day <= 11; day++) {
            rows("diaries").put(new JSONObject().put("id", String.format("bc1000000000000000000000000000%02d", day)).put("discipline", "土建")
                .put("date", String.format("2026-11-%02d", day)).put("fields", new JSONObject().put("施工内容", "二层砌体第" + day + "段"))
                .put("files", new JSONArray()).put("creator", "a1000000000000000000000000000003").put("status", "draft"));
        }
        AppDriver app = signIn("executor", "executor123").tap("东区综合楼工程").tap("现场");
        String cards = app.screen();
        assertTrue(cards, cards.contains("土建施工日志 · 12 条记录") && cards.contains("机电施工日志 · 1 条记录"));
        String first = app.tap("土建施工日志").screen();
        // The first page shows the seeded diary with its client status and its single attachment.
        assertTrue(first, first.contains("1 / 2 · 12 条") && first.contains("状态：甲方办理中") && first.contains("附件 1 项"));
        // The newest diary comes first with its photo, read and checked against size and hash.
        assertTrue(hasImage(activity.content));
        assertTrue(app.tap("下一页").screen().contains("2 / 2 · 12 条"));
        // Searching narrows the 12 records to the one whose content names section 7, leaving a
        // single page.
        String found = app.type("查找", "第7段").screen();
        assertTrue(found, found.contains("1 / 1 · 1 条") && found.contains("土建施工日志 · 2026-11-07"));
    }

    @Test
    public void viewsAnEntryItsHistoryVersionAndAttachmentsByCategory() {
        AppDriver app = open("executor", "executor123", "土建");
        String current = app.screen();
        assertTrue(current, current.contains("当前内容，尚未固定提交") && current.contains("1#楼基础钢筋绑扎完成70%")
            && current.contains("图片 · 日志照片-1214.png · 112 B"));
        // Choosing the video category on the second selector lists nothing, since the entry's only
        // attachment is an image.
        assertTrue(app.select(1, "视频").screen().contains("此分类没有关联原件。"));
        String old = app.tap("查看 / 导出历史 V1").screen();
        // History versions are read-only, so the edit button must be absent from the V1 view.
        assertTrue(old, old.contains("历史 V1") && old.contains("1#楼基础钢筋绑扎完成40%。") && !old.contains("[编辑日志]"));
    }

    @Test
    public void writesANewEntryAndRefusesAFieldOver20000Characters() throws Exception {
        AppDriver app = catalog("executor", "executor123").tap("在当前项目新增日志");
        // The first field shown is 负责人 in 基本信息.
        String refused = app.type("", "长".repeat(20001)).tap("保存日志").screen();
        // 20001 characters is one over the limit, so the save is refused and the diary count stays
        // at the two seeded.
        assertTrue(refused, refused.contains("未保存：单字段不能超过20000字。"));
        assertEquals(2, rows("diaries").length());
        String saved = app.type("", "王建国").tap("保存日志").tap("保存").screen();
        assertTrue(saved, saved.contains("主机已确认保存施工日志。"));
        // Index 2 is the third diary, the one this save appended.
        JSONObject created = rows("diaries").getJSONObject(2);
        assertEquals("王建国", created.getJSONObject("fields").getString("负责人"));
        assertEquals("土建", created.getString("discipline"));
        assertTrue(app.tap("刷新核对日志").screen().contains("土建施工日志 · 2 条记录"));
    }

    @Test
    public void editsAnEntryAndKeepsTheOldContentAsAVersion() throws Exception {
        AppDriver app = open("executor", "executor123", "土建").tap("编辑日志");
        assertTrue(app.type("", "王建国、李明").tap("保存日志").tap("保存").screen().contains("主机已确认保存施工日志。"));
        JSONObject saved = diary(CIVIL);
        assertEquals("王建国、李明", saved.getJSONObject("fields").getString("负责人"));
        // Editing raises the version from 2 to 3 and keeps version 2's content as the second
        // element of versions.
        assertEquals(3, saved.getInt("version"));
        JSONObject kept = saved.getJSONArray("versions").getJSONObject(1);
        assertEquals(2, kept.getInt("n"));
        assertEquals("王建国", kept.getJSONObject("fields").getString("负责人"));
    }

    @Test
    public void attachesAPhotoAndADocument() throws Exception {
        File photo = new File(folder.getRoot(), "桥架.png"), plan = new File(folder.getRoot(), "桥架方案.pdf");
        Files.write(photo.toPath(), PNG);
        Files.write(plan.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        AppDriver app = open("executor", "executor123", "机电").tap("上传图片或视频").tap("选择图片或视频").file(photo.getPath());
        app.tap("机电施工日志").tap("查看这条日志").tap("上传文件").file(plan.getPath());
        String shown = app.tap("机电施工日志").tap("查看这条日志").screen();
        assertTrue(shown, shown.contains("图片 · 桥架.png") && shown.contains("文档 · 桥架方案.pdf"));
        // The host data, not only the screen, must now link both files to the MEP diary.
        assertEquals(2, diary(MEP).getJSONArray("files").length());
    }

    @Test
    public void removesAnAttachmentLinkOnlyWithAReason() throws Exception {
        AppDriver app = open("executor", "executor123", "土建").tap("移除本日志关联").tap("确认");
        // Confirming with the reason left blank is refused and leaves the one attachment linked.
        assertTrue(app.screen().contains("请填写移除原因。"));
        assertEquals(1, diary(CIVIL).getJSONArray("files").length());
        String done = app.type("移除原因", "照片拍错").tap("确认").screen();
        assertTrue(done, done.contains("主机已确认从本记录移除该附件；原件与操作历史仍保留。"));
        assertEquals(0, diary(CIVIL).getJSONArray("files").length());
        // The original stays among the project's files.
        assertTrue(host.project(EAST).getJSONArray("files").toString().contains("f1000000000000000000000000000004"));
    }

    @Test
    public void restoresTheContentOfAHistoryVersion() throws Exception {
        // Restoring V1 requires a reason before the host copies V1's content into the current
        // entry.
        AppDriver app = open("executor", "executor123", "土建").tap("从 V1 恢复当前内容").type("原因", "回退误改").tap("确认");
        assertTrue(app.screen().contains("主机已确认恢复，当前版本与原件仍保留。"));
        String shown = app.tap("刷新核对").screen();
        assertTrue(shown, shown.contains("1#楼基础钢筋绑扎完成40%。") && shown.contains("[查看 / 导出历史 V2]"));
        // The restore adds a version instead of replacing one: the current version becomes 3, and
        // the former current content appears as history V2.
        assertEquals(3, diary(CIVIL).getInt("version"));
    }

    @Test
    public void exportsSelectedSectionsAsWordPdfOrAZip() throws Exception {
        AppDriver app = open("executor", "executor123", "土建");
        File word = new File(folder.getRoot(), "日志.docx"), pdf = new File(folder.getRoot(), "日志.pdf"), zip = new File(folder.getRoot(), "日志.zip");
        // save answers the app's save request with this path, and the message confirms the app
        // read the file back.
        String saved = app.tap("选择导出此版本").tap("生成所选内容").save(word.getPath()).screen();
        assertTrue(saved, saved.contains("已保存并回读核验：施工日志-选择导出.docx"));
        // A .docx file is a ZIP whose main text sits in word/document.xml, so the test unzips it
        // to search the field text.
        String body = new String(unzip(Files.readAllBytes(word.toPath())).get("word/document.xml"), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("施工内容：1#楼基础钢筋绑扎完成70%"));
        app.tap("选择导出此版本").select(1, "PDF").tap("生成所选内容").save(pdf.getPath());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF-1.4"));
        // Choosing attachments only plus the attachment list yields a ZIP of exactly two entries:
        // the photo under 附件/ and the list file.
        app.tap("选择导出此版本").tap("仅附件").tap("附带所选附件清单").tap("生成所选内容").save(zip.getPath());
        Map<String, byte[]> entries = unzip(Files.readAllBytes(zip.toPath()));
        assertEquals(2, entries.size());
        // The archived photo must match these expected bytes exactly.
        assertArrayEquals(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAgCAIAAADbtmxLAAAAN0lEQVR4nO3OQQ0AMAgEMCQiByXTOxccjyYV0HrTp1R8ICQkJJQeCAkJCaUHQkJCQumBkJDQsg9RkzR5f0NYcgAAAABJRU5ErkJggg=="),
            entries.get("附件/日志照片-1214.png"));
        assertTrue(new String(entries.get("附件清单.txt"), StandardCharsets.UTF_8).contains("日志照片-1214.png · 112 B"));
    }

    @Test
    public void submitsTheFixedVersionToTheClient() throws Exception {
        AppDriver app = open("manager", "manager123", "机电").tap("提交甲方固定版本").tap("吴甲方").tap("确认");
        String done = app.type("提交说明", "12月15日机电日志").tap("确认保存").screen();
        assertTrue(done, done.contains("主机已确认保存，列表已刷新。"));
        // The new submission is the last element of the host's submissions array.
        JSONObject sent = rows("submissions").getJSONObject(rows("submissions").length() - 1);
        assertEquals("diary", sent.getString("type"));
        assertEquals(MEP, sent.getString("source"));
        assertEquals("pending", sent.getString("status"));
        assertEquals("a1000000000000000000000000000008", sent.getString("handler"));
        // The snapshot holds the diary's content as it stood at submission.
        assertEquals("配电室桥架安装。", sent.getJSONObject("snapshot").getJSONObject("fields").getString("施工内容"));
    }

    @Test
    public void clientConfirmsOrTransfersADiaryFromTheInbox() throws Exception {
        // Copies the first seeded submission through its JSON text, so the copy is a separate
        // object. It gets a new id and note and is appended to the host's submissions.
        JSONObject second = new JSONObject(rows("submissions").getJSONObject(0).toString()).put("id", "bd000000000000000000000000000003").put("note", "复核用固定版本");
        rows("submissions").put(second);
        AppDriver app = signIn("client", "client123").tap("东区综合楼工程").tap("甲方协同").tap("办理与反馈");
        String inbox = app.screen();
        assertTrue(inbox, inbox.contains("施工日志 · 待执行／待办理 · 2026-12-15 09:00 · 12月14日施工日志固定版本"));
        String snapshot = app.tap("12月14日施工日志固定版本").screen();
        assertTrue(snapshot, snapshot.contains("甲方固定提交（V2）") && snapshot.contains("[甲方确认]"));
        app.tap("甲方确认").type("办理意见", "内容属实").tap("确认保存");
        // Confirming the first submission sets its status to confirmed.
        assertEquals("confirmed", rows("submissions").getJSONObject(0).getString("status"));
        app.tap("甲方协同").tap("办理与反馈").tap("复核用固定版本").tap("转接甲方办理人").tap("陈甲方").type("转接说明", "请陈工办理").tap("确认保存");
        // Index 2 is the copy added at the start. Transferring it sets its handler to the chosen
        // account's id.
        assertEquals("a100000000000000000000000000000b", rows("submissions").getJSONObject(2).getString("handler"));
    }
}
