/*
 * Tests that sign in, open the project 东区综合楼工程 and go through its originals and site-media screens
 * the way a user would, tapping labels. Each test then checks the text on screen and the project
 * the host stores under EAST. file() writes the files the app is told to pick. record() and
 * original() find rows and file metadata in the host's project JSON. holds() looks through the
 * view tree for a shown image or video. The upload tests compare the project's revision counter
 * and the app's pending entries before and after, so they can tell an upload that was stored from
 * one that was refused.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Originals (11.1-11.4) and site media (10.1, 10.2) against the stand-in host. */
public class AttachmentJobsTest extends AppTest {
    /**
     * The id the tests use with host.project() to read back what the app did after the user tapped
     * 东区综合楼工程.
     */
    static final String EAST = "b1000000000000000000000000000001";
    /**
     * Bytes written to shot.png as the camera's picture; the test later requires the host's stored
     * hash to equal Transport.hash of these exact bytes.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAgCAIAAADbtmxLAAAAN0lEQVR4nO3OQQ0AMAgEMNQhB02TOhccjyYV0Op5p1R8ICQkJJQeCAkJCaUHQkJCQumBkJDQsg+xd/hqZMWWMAAAAABJRU5ErkJggg==");

    /**
     * A new folder for each test, deleted afterwards, so saved and picked files do not carry over
     * between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every account's password is its username followed by 123, e.g. manager signs in with
     * manager123. The driver then opens the project and taps the given tile.
     */
    AppDriver at(String user, String tile) {
        return signIn(user, user + "123").tap("东区综合楼工程").tap(tile);
    }

    /**
     * Overwrites any file of that name. An empty array still creates the file, which
     * savesAnOriginalAndReadsItBack uses to get a path to save into.
     */
    File file(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Returns the first row in data[key] whose name matches. A missing row throws AssertionError,
     * so the test fails with a message instead of a null error.
     */
    JSONObject record(String key, String name) throws Exception {
        JSONArray rows = host.project(EAST).getJSONObject("data").getJSONArray(key);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString("name").equals(name)) return rows.getJSONObject(i);
        throw new AssertionError("no " + key + " named " + name);
    }

    /** The host's metadata of the project file with this id. */
    JSONObject original(String id) throws Exception {
        JSONArray files = host.project(EAST).getJSONArray("files");
        for (int i = 0; i < files.length(); i++) if (files.getJSONObject(i).getString("id").equals(id)) return files.getJSONObject(i);
        throw new AssertionError("no file " + id);
    }

    /**
     * Searches depth first and stops at the first match. An ImageView counts only once a drawable
     * is set, so an empty image view does not pass. Any other type counts as soon as it is
     * present.
     */
    static boolean holds(View view, Class<?> type) {
        if (type.isInstance(view)) return type != ImageView.class || ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (holds(((ViewGroup) view).getChildAt(i), type)) return true;
        return false;
    }

    // ---- originals ----

    @Test
    public void browsesOriginalsByFolder() {
        AppDriver app = at("manager", "项目原件");
        String folders = app.screen();
        // The folder list gives each folder path with its count of originals, under the project's
        // full location.
        assertTrue(folders, folders.contains("当前位置：项目部 → 土建 → 东区综合楼工程") && folders.contains("工程技术资料 / 施工图纸 · 2 份原件"));
        // Diary and site media files have their own sections.
        assertFalse(folders, folders.contains("施工日志 /") || folders.contains("现场影像资料 /"));
        String files = app.tap("工程技术资料 / 施工图纸").screen();
        assertTrue(files, files.contains("结构施工图.pdf · 0.6 KB") && files.contains("[下载原件 · 施工图纸目录.zip]"));
        // 返回原件目录 has to bring back the whole folder list, not only the folder just left.
        assertTrue(app.tap("返回原件目录").screen().contains("质量安全资料 / 安全管理 / 安全交底 · 1 份原件"));
    }

    @Test
    public void previewsImagePdfTextZipOfficeAndVideoInTheApp() {
        AppDriver app = at("manager", "项目原件").tap("工程技术资料 / 施工图纸");
        assertTrue(app.tap("结构施工图.pdf").screen().contains("第 1 / 1 页"));
        assertTrue(app.back().tap("施工图纸目录.zip").screen().contains("• 图纸/结构总说明.txt"));
        app.back().tap("返回原件目录").tap("工程技术资料 / 施工方案 / 技术交底");
        assertTrue(app.tap("技术交底记录.docx").screen().contains("交底内容：钢筋绑扎与验收要求"));
        app.back().tap("返回原件目录").tap("工程技术资料 / 施工方案 / 专项方案");
        assertTrue(app.tap("基础专项施工方案.txt").screen().contains("四、安全措施"));
        app.back().tap("返回原件目录").tap("质量安全资料 / 质量验收 / 检验批").tap("隐蔽工程验收照片.png");
        // The PNG preview has no text to match, so the test looks for an image view that has a
        // drawable.
        assertTrue(app.screen(), holds(app.root(), ImageView.class));
        app.back().tap("返回原件目录").tap("质量安全资料 / 安全管理 / 安全交底").tap("塔吊安装过程.mp4");
        assertTrue(app.screen(), app.screen().contains("塔吊安装过程.mp4") && holds(app.root(), VideoView.class));
    }

    @Test
    public void refusesAnOriginalWhoseHashDoesNotMatch() {
        AppDriver app = at("manager", "项目原件").tap("工程技术资料 / 施工方案 / 专项方案").tap("监理通知回复.txt");
        // No dialog opens. The failure is shown as text on the screen.
        assertNull(app.dialog());
        assertTrue(app.screen().contains("原件校验失败，未打开。"));
        // Saving reads and checks the same way, before any save request.
        app.tap("下载原件 · 监理通知回复.txt");
        assertTrue(app.screen().contains("原件校验失败，未保存。"));
        // pendingDownload staying null shows that no save location was asked for after the check
        // failed.
        assertNull(app.a.pendingDownload);
    }

    @Test
    public void savesAnOriginalAndReadsItBack() throws Exception {
        AppDriver app = at("manager", "项目原件").tap("工程技术资料 / 施工图纸").tap("下载原件 · 结构施工图.pdf");
        assertTrue(app.screen().contains("原件已核对，请选择保存位置。"));
        File target = file("saved.pdf", new byte[0]);
        // The same file appears as 0.6 KB in the list in browsesOriginalsByFolder. The hash check
        // below reads the bytes that actually reached disk, not what the app reported.
        assertTrue(app.save(target.getPath()).screen().contains("已保存并回读核验：结构施工图.pdf（585 字节）"));
        assertEquals(original("f1000000000000000000000000000009").getString("hash"), Transport.hash(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void uploadsAnAttachmentToARecord() throws Exception {
        AppDriver app = at("safety", "人员安全档案").tap("张三").tap("上传档案附件");
        // Read after the upload screen is open but before a file is picked, so the +1 below counts
        // only the upload.
        int revision = host.project(EAST).getInt("revision");
        byte[] bytes = "三级安全教育考核表\n".getBytes("UTF-8");
        assertTrue(app.file(file("考核表.txt", bytes).getPath()).screen().contains("主机已确认上传：考核表.txt"));
        JSONObject person = record("people", "张三");
        // 张三 starts with one file (the refused-upload test checks that it stays at 1), so the new
        // one is at index 1 and the screen below counts 2.
        JSONObject stored = original(person.getJSONArray("files").getString(1));
        assertEquals(revision + 1, host.project(EAST).getInt("revision"));
        assertEquals("考核表.txt", stored.getString("name"));
        assertEquals(Transport.hash(bytes), stored.getString("hash"));
        // The upload is filed under exactly one folder path: the tile's name, then the discipline.
        assertEquals("[[\"人员安全档案\",\"土建\"]]", stored.getJSONArray("folderPaths").toString());
        // Confirmed: no pending marker is left, and the record lists the file.
        assertEquals(0, activity.api.pendingEntries().size());
        assertTrue(app.tap("人员安全档案").tap("张三").screen().contains("档案附件 · 点选预览或下载 · 2"));
    }

    @Test
    public void uploadAtAnOutdatedRevisionIsRefusedAndNothingIsStored() throws Exception {
        AppDriver app = at("safety", "人员安全档案").tap("张三").tap("上传档案附件");
        JSONObject project = host.project(EAST);
        // Someone else saved meanwhile.
        project.put("revision", project.getInt("revision") + 1);
        int files = project.getJSONArray("files").length();
        app.file(file("考核表.txt", new byte[]{1, 2, 3}).getPath());
        assertTrue(app.screen().contains("其他人已更新项目，请刷新后核对再提交，未覆盖任何数据"));
        // A refused upload has to leave the file list, the record and the pending entries as they
        // were.
        assertEquals(files, host.project(EAST).getJSONArray("files").length());
        assertEquals(1, record("people", "张三").getJSONArray("files").length());
        assertEquals(0, activity.api.pendingEntries().size());
    }

    // ---- site media ----

    @Test
    public void browsesSiteMediaByDiscipline() {
        AppDriver app = at("executor", "现场影像资料");
        String disciplines = app.screen();
        // Disciplines with no media are still listed, with a count of 0.
        assertTrue(disciplines, disciplines.contains("土建 · 现场影像 · 1 份原件") && disciplines.contains("机电 · 现场影像 · 0 份原件"));
        assertTrue(app.tap("机电 · 现场影像").screen().contains("本专业暂无独立上传的现场影像。"));
        String civil = app.tap("返回专业大类").tap("土建 · 现场影像").screen();
        assertTrue(civil, civil.contains("基础施工现场照片 · 李明") && civil.contains("[下载原件 · 基础施工现场.png]"));
        // Tapping 查看 on a photo has to show the image itself, not just its name.
        assertTrue(holds(app.tap("查看 · 基础施工现场.png").root(), ImageView.class));
    }

    @Test
    public void createsASiteMediaRecordAndUploadsACameraPhoto() throws Exception {
        AppDriver app = at("manager", "现场影像资料").tap("土建 · 现场影像").tap("上传独立现场照片或视频");
        // Confirming with an empty name is refused before anything is sent.
        assertTrue(app.tap("确认").screen().contains("请填写影像资料名称。"));
        int revision = host.project(EAST).getInt("revision");
        app.type("影像资料名称", "二层楼板浇筑").tap("确认").tap("拍照").file(file("shot.png", PNG).getPath());
        assertTrue(app.screen().contains("主机已确认上传：现场照片-"));
        JSONObject media = record("library", "二层楼板浇筑");
        assertEquals("现场影像资料 土建 照片或视频", media.getString("domain") + " " + media.getString("discipline") + " " + media.getString("category"));
        JSONObject photo = original(media.getJSONArray("files").getString(0));
        assertEquals(Transport.hash(PNG), photo.getString("hash"));
        assertEquals("[[\"现场影像资料\",\"土建\",\"照片或视频\"]]", photo.getJSONArray("folderPaths").toString());
        // Two saves: one creates the media record and one adds the photo to it.
        assertEquals(revision + 2, host.project(EAST).getInt("revision"));
        // The camera's file in the app's photos directory is gone after the upload.
        assertEquals(0, new File(activity.getFilesDir(), "photos").list().length);
        String civil = app.tap("现场影像资料").tap("土建 · 现场影像").screen();
        // The photo's name is generated (it starts with 现场照片-), so the test reads it from the host
        // instead of fixing it.
        assertTrue(civil, civil.contains("二层楼板浇筑 · 王建国") && civil.contains("查看 · " + photo.getString("name")));
    }
}
