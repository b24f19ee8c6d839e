/*
 * Robolectric tests that drive MainActivity through AppDriver by tapping labels, typing into
 * fields and reading the rendered screen as text. They check substrings of that text together with
 * the activity fields signedInUser, project and activeSystem. controller, activity, driver, host
 * and signIn come from AppTest. restart rebuilds the activity on the same device, so a test can
 * check what outlives a new start.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign-in, session and navigation (jobs 1.1-1.9, 3.1-3.2) from the start against the stand-in host. */
public class AccessJobsTest extends AppTest {
    /** Ends this activity and starts the app again on the same device and host. */
    AppDriver restart() {
        // The activity is taken through its full teardown, so anything held only in memory is
        // lost. driver is replaced because the old one points at the destroyed activity.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return driver = new AppDriver(activity);
    }

    /** The sign-in dialog filled in, 记住密码 ticked, and sent. */
    AppDriver signInRemembered(String username, String password) {
        // The invite has to be imported first, since it supplies the host address that sign-in
        // uses.
        driver.tap("导入邀请").invite(host.invite()).tap("确认");
        // The first 登录 opens the dialog, and the second, after 记住密码 is ticked, sends it.
        return driver.tap("登录").type("业务账号", username).type("密码", password).tap("记住密码").tap("登录");
    }

    @Test
    public void importsTheInviteAndKeepsItForTheNextStart() {
        String imported = driver.tap("导入邀请").invite(host.invite()).tap("确认").screen();
        assertTrue(imported, imported.contains("邀请已导入：https://localhost:" + host.port()) && imported.contains("[登录]"));
        // After a new start the host read from the saved invite is still shown.
        String next = restart().screen();
        assertTrue(next, next.contains("主机：https://localhost:" + host.port()) && next.contains("[登录]"));
    }

    @Test
    public void signsInAndShowsTheHostsRefusal() throws Exception {
        driver.tap("导入邀请").invite(host.invite()).tap("确认").tap("登录");
        // Refused before sending: with the host down, a sent request would fail otherwise.
        host.stop();
        // Only the password is typed, so the account is empty and the app refuses the form itself.
        assertTrue(driver.type("密码", "manager123").tap("登录").screen().contains("请填写业务账号和密码。"));
        host.restart();
        assertTrue(driver.type("业务账号", "manager").type("密码", "wrong").tap("登录").screen().contains("用户名或密码错误"));
        // The account field still holds "manager" from the previous attempt, so only the password
        // is retyped.
        String signedIn = driver.type("密码", "manager123").tap("登录").screen();
        assertTrue(signedIn, signedIn.contains("已登录：王建国") && signedIn.contains("工作台"));
    }

    @Test
    public void offersTheRememberedPasswordAfterSigningOutAndStartingAgain() {
        // A plain sign-out, which keeps the remembered password.
        signInRemembered("manager", "manager123").tap("账号与接入").tap("退出登录");
        String offered = restart().tap("登录").screen();
        // The remembered password is shown masked as asterisks, with 记住密码 still ticked.
        assertTrue(offered, offered.contains("业务账号=manager") && offered.contains("密码=**********") && offered.contains("[x] 记住密码"));
        // Tapping 登录 without typing anything signs in with the remembered values.
        assertTrue(driver.tap("登录").screen().contains("已登录：王建国"));
    }

    @Test
    public void signingOutForgetsThePasswordWhenAskedAndLeavesNothingSignedIn() {
        String out = signInRemembered("manager", "manager123").tap("东区综合楼工程").tap("更多").tap("账号与接入")
            .tap("退出并忘记密码").screen();
        assertTrue(out, out.contains("已退出登录。") && out.contains("[登录]") && !out.contains("东区综合楼工程") && !out.contains("[更多]"));
        // Nothing remains signed in: both the user and the open project are cleared on the
        // activity.
        assertNull(activity.signedInUser);
        assertNull(activity.project);
        String offered = driver.tap("登录").screen();
        // "=\n" means each field's value is empty at the end of its line.
        assertTrue(offered, offered.contains("业务账号=\n") && offered.contains("密码=\n") && offered.contains("[ ] 记住密码"));
    }

    @Test
    public void changesThePasswordAndFirstTheTemporaryOne() {
        // This account has to replace its temporary password before it may write.
        AppDriver app = signIn("newcomer", "temp123");
        assertTrue(app.screen().contains("首次登录请先修改临时密码。"));
        // Until it is changed the host refuses writes.
        app.tap("取消").tap("东区综合楼工程").tap("事项办理").tap("一层模板支设").tap("处理记录").type("处理记录", "已到场").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("首次登录请先修改临时密码"));
        app.tap("知道了").tap("关闭").tap("放弃");
        String changed = app.tap("更多").tap("账号与接入").tap("修改密码").type("原密码", "temp123").type("新密码", "Fresh-456")
            .tap("确认修改").screen();
        assertTrue(changed, changed.contains("业务密码已修改。"));
        // The change clears the flag on the signed-in user held by the activity.
        assertFalse(activity.signedInUser.optBoolean("mustChangePassword"));
        String again = app.tap("退出登录").tap("登录").type("密码", "Fresh-456").tap("登录").screen();
        // No dialog is open, so the temporary-password prompt does not come back.
        assertTrue(again, again.contains("已登录：郑新人") && app.dialog() == null);
    }

    @Test
    public void aWriteAnswered401LeadsToSignInAndBackToTheSameScreen() {
        AppDriver app = signIn("manager", "manager123").tap("东区综合楼工程").tap("事项办理").tap("二层砌体施工")
            .tap("处理记录").type("处理记录", "砌体已验收");
        // The draft is typed before the sessions expire, so the save is the request that gets the
        // 401.
        host.expireSessions();
        // After the error is dismissed, the sign-in dialog comes up with the account already
        // filled in.
        String signIn = app.tap("确认保存").tap("知道了").screen();
        assertTrue(signIn, signIn.contains("登录业务账号") && signIn.contains("业务账号=manager"));
        // Signing in later from 账号与接入 brings the screen back too.
        app.tap("取消").tap("关闭").tap("保留并重新登录").tap("更多").tap("账号与接入").tap("登录").type("密码", "manager123").tap("登录");
        String back = app.screen();
        assertTrue(back, back.contains("已重新登录，原页面与填写保留。") && back.contains("二层砌体施工") && back.contains("[处理记录]"));
        String draft = app.tap("处理记录").screen();
        // The text typed before the 401 is still in the form.
        assertTrue(draft, draft.contains("=砌体已验收"));
        String saved = app.tap("确认保存").tap("二层砌体施工").screen();
        // Saving again now succeeds, and the record shows on the item.
        assertTrue(saved, saved.contains("砌体已验收"));
    }

    @Test
    public void opensAProjectFromTheWorkbenchAndSwitchesFromTheHeader() {
        String bench = signIn("manager", "manager123").screen();
        assertTrue(bench, bench.contains("[东区综合楼工程 · 进入项目看板]") && bench.contains("[西区变电所安装工程 · 进入项目看板]"));
        // The header's ▾ menu switches projects without going back to the workbench.
        driver.tap("东区综合楼工程").tap("东区综合楼工程 ▾").tap("西区变电所安装工程");
        String west = driver.screen();
        assertTrue(west, west.contains("[西区变电所安装工程 ▾]") && west.contains("西区变电所安装工程 · 当前账号可用的项目功能。"));
        assertTrue(driver.tap("更多").tap("账号与接入").tap("返回工作台").screen().contains("王建国，你好。请选择要进入的项目。"));
    }

    /** The board's tiles after signing in as USERNAME and opening the east project. */
    String board(String username, String password) {
        // When someone is already signed in, the account screen is opened first so signIn starts
        // from there, which lets one test walk through several roles.
        if (activity.signedInUser != null) driver.tap("更多").tap("账号与接入");
        return signIn(username, password).tap("东区综合楼工程").screen();
    }

    @Test
    public void theBoardShowsTheTilesOfEachRole() {
        String manager = board("manager", "manager123");
        assertTrue(manager, manager.contains("[事项办理") && manager.contains("[甲方协同") && manager.contains("[物资仓库"));
        // The manager does not get the safety-records or project-and-members tiles.
        assertFalse(manager.contains("人员安全档案") || manager.contains("项目与成员"));
        String safety = board("safety", "safety123");
        assertTrue(safety, safety.contains("[人员安全档案") && !safety.contains("物资仓库"));
        // The admin, no member of the project, reads it (admin_read).
        String admin = board("admin", "admin123");
        assertTrue(admin, admin.contains("[项目与成员") && admin.contains("[人员安全档案") && !admin.contains("物资仓库"));
    }

    @Test
    public void moreOffersTheToolsOfTheAccount() {
        board("warehouse", "warehouse123");
        String more = driver.tap("更多").screen();
        assertTrue(more, more.contains("[物资与库存") && more.contains("[账号与接入") && more.contains("[我的任职与权限")
            && more.contains("[恢复已删除记录") && more.contains("[待核对操作"));
        // 返回项目 leaves the menu for the project page.
        assertTrue(driver.tap("返回项目").screen().contains("项目管理"));
        board("executor", "executor123");
        // The executor's 更多 menu lacks the materials-and-stock entry.
        assertFalse(driver.tap("更多").screen().contains("物资与库存"));
    }

    @Test
    public void switchesToTheFinanceSystemAndBack() {
        board("finance", "finance123");
        String finance = driver.tap("财务系统").screen();
        assertTrue(finance, finance.contains("工程员工端 · 财务") && finance.contains("财务核算") && finance.contains("[项目系统]") && finance.contains("[核算]"));
        String more = driver.tap("更多").screen();
        // The finance 更多 menu has its own entries and no stock details.
        assertTrue(more, more.contains("[财务资料与导出") && more.contains("[返回财务") && !more.contains("库存明细"));
        String project = driver.tap("项目系统").screen();
        assertTrue(project, project.contains("工程员工端 · 项目") && project.contains("项目管理") && project.contains("[看板]"));
        // Without finance data the finance system shows the summary published to the account.
        board("executor", "executor123");
        String summary = driver.tap("财务系统").screen();
        assertTrue(summary, summary.contains("财务摘要") && summary.contains("10月核算摘要，供项目例会使用。"));
        // activeSystem is still "finance" while the summary is shown.
        assertEquals("finance", activity.activeSystem);
    }
}
