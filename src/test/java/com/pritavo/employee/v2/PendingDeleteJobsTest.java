/*
 * Signs in as several accounts through AppTest's shared driver, walks to each screen that offers
 * record deletion, and checks the host's project data before and after. The helpers chain taps:
 * board signs in and opens the project, as switches accounts from the menu, and delete fills the
 * two-step dialog that asks for the exact name and then a reason. Other tests cover a wrong name,
 * a blank reason, restoring from the deleted store, and the markers left when a save's outcome is
 * unknown because the host was stopped during the request.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Pending-write review (jobs 7.1-7.3) and record delete / restore (8.1, 8.2) against the stand-in host. */
public class PendingDeleteJobsTest extends AppTest {
    /**
     * This is the project id whose host data held, deleted and the revision check read.
     */
    static final String EAST = "b1000000000000000000000000000001";

    /** Signed in on the east project's board. */
    AppDriver board(String user) {
        // Every account here signs in with its own name followed by 123.
        return signIn(user, user + "123").tap("东区综合楼工程");
    }

    /** Signs out and in again as another account, on the board. */
    AppDriver as(String user) {
        // Opening the options menu exposes the sign-out item, and the same driver is then reused
        // for the new account.
        activity.menu();
        driver.tap("退出登录").tap("登录").type("业务账号", user).type("密码", user + "123").tap("登录");
        return driver.tap("东区综合楼工程");
    }

    /** From a screen offering 删除这条记录: the first one, with the name typed and the reason given. */
    AppDriver delete(AppDriver app, String button, String name, String reason) {
        // The dialog checks the typed name before it shows the reason field, so the steps must run
        // in this order.
        return app.tap(button).type("输入完整记录名称", name).tap("核对并继续").type("删除原因", reason).tap("确认保存");
    }

    /** Whether the host holds a record of this name in data[key]. */
    boolean held(String key, String name) throws Exception {
        // getJSONArray throws when the collection key is absent, so a wrong key fails the test
        // instead of reading as not held.
        JSONArray rows = host.project(EAST).getJSONObject("data").getJSONArray(key);
        for (int i = 0; i < rows.length(); i++) if (label(rows.getJSONObject(i)).equals(name)) return true;
        return false;
    }

    /** A record's name as the delete dialog asks for it; a diary's is its discipline and date. */
    static String label(JSONObject row) {
        // The name field wins and the title is the fallback. When both are empty, a diary's label
        // is its discipline, the text 施工日志, a space and its date, matching the diary rows in the
        // table below.
        String name = row.optString("name", row.optString("title"));
        return name.isEmpty() ? row.optString("discipline") + "施工日志 " + row.optString("date") : name;
    }

    JSONArray deleted() throws Exception {
        // Before any delete the project has no deleted array, and the helper reports an empty one
        // so counts start at zero.
        JSONArray store = host.project(EAST).optJSONArray("deleted");
        return store == null ? new JSONArray() : store;
    }

    /** The error the open dialog's name field shows. */
    String fieldError() {
        // find returns the first EditText in a depth-first walk of the dialog. String.valueOf
        // turns a missing error into the text "null", which fails the equality check.
        return String.valueOf(find(driver.dialog().getWindow().getDecorView()).getError());
    }

    static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        // The search stops at the first child subtree that holds an EditText.
        for (View child : AppDriver.children(v)) { EditText hit = find(child); if (hit != null) return hit; }
        return null;
    }

    @Test
    public void deletesFromEachScreenThatOffersIt() throws Exception {
        // {account, path to the screen (taps), button, record name, collection}
        String[][] screens = {
            {"manager", "专业资料库", "删除这条记录", "基础专项施工方案", "library"},
            {"manager", "专业资料库/查看资料", "删除这条记录", "桩基检测报告", "library"},
            {"manager", "现场影像资料/土建", "删除这条记录", "基础施工现场照片", "library"},
            {"manager", "资料事项", "删除这条记录", "1#楼基础钢筋隐蔽验收记录", "documents"},
            {"manager", "资料事项/查看资料与办理", "删除这条记录", "一层模板支设检查记录", "documents"},
            {"manager", "资料事项/模板库", "删除这条记录", "钢筋隐蔽验收记录表", "templates"},
            {"manager", "资料事项/模板库/查看模板及版本", "删除这条记录", "模板支设检查表", "templates"},
            {"manager", "施工日志/土建施工日志", "核对并删除这条日志", "土建施工日志 2026-12-14", "diaries"},
            {"manager", "施工日志/机电施工日志/查看这条日志", "删除这条记录", "机电施工日志 2026-12-15", "diaries"},
            {"manager", "甲方协同/内部验收申请", "删除这条记录", "桩基分项验收", "acceptances"},
            {"manager", "甲方协同/内部验收申请/土方开挖分项验收", "删除这条记录", "土方开挖分项验收", "acceptances"},
            {"warehouse", "物资仓库", "删除这条记录", "钢筋", "materials"},
            {"warehouse", "物资仓库/物资详情与流水", "删除这条记录", "水泥", "materials"},
            {"safety", "人员安全档案", "删除这条记录", "张三", "people"},
            {"safety", "人员安全档案/李四", "删除这条记录", "李四", "people"},
        };
        String user = null;
        for (String[] screen : screens) {
            // The first row signs in fresh. A row for the same account reuses the driver, and a
            // new account goes through as.
            AppDriver app = user == null ? board(screen[0]) : screen[0].equals(user) ? driver : as(screen[0]);
            user = screen[0];
            // Prefixing 看板 returns to the board first, so every path starts from the same place
            // whatever screen the last delete left.
            for (String step : ("看板/" + screen[1]).split("/")) app.tap(step);
            assertTrue(screen[3], held(screen[4], screen[3]));
            // Each delete gives the same reason, and the host's confirmation text must appear
            // before the record is looked for again.
            String after = delete(app, screen[2], screen[3], "重复录入").screen();
            assertTrue(after, after.contains("主机已确认保存"));
            assertFalse(screen[3], held(screen[4], screen[3]));
        }
        // Each row adds exactly one entry to the deleted store, so its size must equal the number
        // of rows.
        assertEquals(screens.length, deleted().length());
    }

    @Test
    public void mistypedNameIsRefused() throws Exception {
        // A prefix of the real name is refused on the name field itself, and the dialog stays on
        // the delete step with the record untouched.
        AppDriver app = board("manager").tap("专业资料库").tap("删除这条记录").type("输入完整记录名称", "基础专项").tap("核对并继续");
        assertEquals("确认名称不符", fieldError());
        assertTrue(app.screen(), app.screen().contains("删除记录") && held("library", "基础专项施工方案"));
    }

    @Test
    public void noReasonIsRefused() throws Exception {
        AppDriver app = board("manager").tap("专业资料库").tap("删除这条记录").type("输入完整记录名称", "基础专项施工方案")
            .tap("核对并继续").type("删除原因", "  ").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("请填写删除原因"));
        // A reason made only of spaces is refused before any write, so the project revision stays
        // at its starting value of 1.
        assertEquals(1, host.project(EAST).getInt("revision"));
        assertTrue(held("library", "基础专项施工方案"));
    }

    @Test
    public void restoresADeletedRecord() throws Exception {
        AppDriver app = delete(board("manager").tap("专业资料库"), "删除这条记录", "基础专项施工方案", "重复录入");
        // The restore list names each entry by its collection's display group and the record name.
        String list = app.tap("更多").tap("恢复已删除记录").screen();
        assertTrue(list, list.contains("资料与现场影像 · 基础专项施工方案"));
        String card = app.tap("基础专项施工方案").screen();
        assertTrue(card, card.contains("删除人：王建国") && card.contains("删除原因：重复录入"));
        // Confirming without a restore reason is refused with its own message, and the reason is
        // typed only afterwards.
        app.tap("核对并继续").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("请填写恢复原因"));
        app.type("恢复原因", "误删").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("主机已确认保存"));
        assertTrue(held("library", "基础专项施工方案"));
        // Restoring moves the record back and empties the deleted store, so the restore list then
        // reports nothing to restore.
        assertEquals(0, deleted().length());
        assertTrue(app.tap("恢复已删除记录").screen().contains("当前项目没有你可以恢复的已删除记录。"));
    }

    /** Sends the delete of 基础专项施工方案 while the host is unreachable, then brings the host back. */
    AppDriver unknownDelete(AppDriver app) throws Exception {
        app.tap("专业资料库").tap("删除这条记录").type("输入完整记录名称", "基础专项施工方案")
            .tap("核对并继续").type("删除原因", "重复录入");
        // The host stops after the dialog is filled and before confirmation, so the request's
        // outcome cannot be known. It restarts before the screen is read so that later host
        // lookups work.
        host.stop();
        app.tap("确认保存");
        host.restart();
        assertTrue(app.screen(), app.screen().contains("结果未确认"));
        return app.tap("知道了");
    }

    @Test
    public void reviewsThisDevicesMarkersFromMore() throws Exception {
        AppDriver app = board("manager").tap("更多").tap("待核对操作");
        assertTrue(app.screen(), app.screen().contains("当前业务账号没有本机待核对标记。"));
        // Keeping the marker leaves it on this device, so it must then show up under the pending
        // review list.
        unknownDelete(app.tap("返回项目")).tap("核对上一笔结果").tap("保留并返回核对");
        String list = app.tap("更多").tap("待核对操作").screen();
        assertTrue(list, list.contains("本机待核对操作") && list.contains("删除记录 · 东区综合楼工程"));
        String review = app.tap("删除记录 · 东区综合楼工程").screen();
        assertTrue(review, review.contains("先核对原记录和操作历史"));
        app.tap("本人已核对结果");
        // Confirming the review clears the device marker and the edit state for the same request
        // id without sending the delete again, so the record is still held.
        assertTrue(app.screen(), app.screen().contains("已同步处理同一编号的编辑状态和本机标记，没有自动重发。"));
        assertTrue(app.tap("待核对操作").screen().contains("当前业务账号没有本机待核对标记。"));
        assertTrue(held("library", "基础专项施工方案"));
    }

    @Test
    public void confirmsAnUnknownSaveFromItsEditDialog() throws Exception {
        AppDriver app = unknownDelete(board("manager"));
        String dialog = app.screen();
        assertTrue(dialog, dialog.contains("[核对上一笔结果]") && held("library", "基础专项施工方案"));
        // Declaring the save as verified not executed releases the marker and puts the normal save
        // button back in the dialog.
        String done = app.tap("核对上一笔结果").tap("已核对").tap("已核实未执行").tap("确认未执行").screen();
        assertTrue(done, done.contains("已按本人确认记录未执行；未自动重试") && !done.contains("[核对上一笔结果]")
            && done.contains("[确认保存]\n"));
        // The marker is released; nothing was sent again.
        String more = app.tap("关闭").tap("放弃").tap("更多").tap("待核对操作").screen();
        assertTrue(more, more.contains("当前业务账号没有本机待核对标记。") && held("library", "基础专项施工方案"));
    }

    @Test
    public void resolvesTheRetainedResultCard() throws Exception {
        // The template version publish is a second kind of write left unconfirmed, this time
        // reached from the template library.
        AppDriver app = board("manager").tap("资料事项").tap("模板库").tap("查看模板及版本").tap("发布固定模板版本")
            .type("原因或意见", "首版发布");
        host.stop();
        app.tap("确认");
        host.restart();
        assertTrue(app.screen(), app.screen().contains("结果未确认"));
        // 取消 first asks to check the result.
        app.tap("知道了").tap("取消").tap("关闭并核对").tap("返回");
        String card = app.screen();
        assertTrue(card, card.contains("上一笔操作待本人核对"));
        assertTrue(app.tap("查看本机填写内容").screen().contains("首版发布"));
        // Resolving from the retained card as not executed keeps the locally filled text until it
        // is explicitly discarded.
        app.tap("关闭").tap("本人核对后确认结果").tap("已核实未执行").tap("确认已核实");
        assertTrue(app.screen(), app.screen().contains("已按本人核实未执行处理"));
        app.tap("刷新模板");
        assertTrue(app.screen(), app.screen().contains("本机保留的未完成填写"));
        // Discarding the local text changes nothing on the host, and a later refresh no longer
        // shows the retained entry.
        assertTrue(app.tap("放弃本机填写").tap("放弃").screen().contains("本机填写已放弃；主机记录未改变。"));
        assertFalse(app.tap("刷新模板").screen().contains("本机保留的未完成填写"));
    }
}
