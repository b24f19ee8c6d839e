/*
 * Drives the app through assignment and grant management inside one project, checking screen text
 * after each step against the host's seeded assignments and grants. mine() signs in as the
 * project's manager and opens the assignments page. subproject() and manage() continue from there
 * into the seeded subproject's management dialog. Each test then chains taps, typing and
 * selections on the driver it gets back. has() is the one assertion helper: it reads the screen
 * once and requires every given text to appear in it.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scoped authorization (jobs 6.1-6.11) from 更多 -> 我的任职与权限 against the stand-in host. */
public class ScopedAuthorizationJobsTest extends AppTest {
    /** Signed in as the east project's manager, on 我的全部任职. */
    AppDriver mine() {
        return signIn("manager", "manager123").tap("东区综合楼工程").tap("更多").tap("我的任职与权限");
    }

    /** The management dialog of the seeded subproject 1#楼主体. */
    AppDriver subproject() {
        return manage(mine());
    }

    /**
     * Static and taking a driver, so a test can reopen the subproject's dialog from wherever its
     * driver already stands, as the lead-transfer test does after going back to the assignments
     * page.
     */
    static AppDriver manage(AppDriver mine) {
        return mine.tap("管理").tap("管理本范围任职与授权").tap("1#楼主体 · 小项目");
    }

    static void has(AppDriver app, String... texts) {
        String screen = app.screen();
        // Each failure message carries the missing text followed by the whole screen, so a failed
        // run shows what was actually displayed.
        for (String text : texts) assertTrue(text + "\n" + screen, screen.contains(text));
    }

    @Test
    public void showsMyAssignmentsAndTheirEffectivePermissions() {
        AppDriver app = signIn("safety", "safety123").tap("东区综合楼工程").tap("更多").tap("我的任职与权限").tap("1#楼主体 · 有效");
        has(app, "任职标识：cb000000000000000000000000000003", "角色：小组成员");
        // A delegated permission's chain runs from the root grant down to its own.
        has(app.tap("核对有效权限"), "授权版本：41", "事项 · 查看 · 仅本人记录\n  来源授权：cc000000000000000000000000000004\n"
            + "    王建国 · 东区综合楼工程 · cc000000000000000000000000000001\n"
            + "    李明 · 1#楼主体 · cc000000000000000000000000000003\n"
            + "    周安全 · 1#楼主体 · cc000000000000000000000000000004\n");
    }

    @Test
    public void opensTheSubprojectWithItsAssignmentsAndGrants() {
        AppDriver app = mine().tap("管理").tap("管理本范围任职与授权");
        has(app, "东区综合楼工程 → 1#楼主体 → 钢筋班组 · 小组");
        has(app.tap("1#楼主体 · 小项目"), "项目与小组权限 · 1#楼主体", "授权版本：41", "李明（executor） · 负责人 · 有效",
            "授权：事项 · 查看、新增、修改本人记录 · 此范围记录", "周安全（safety） · 小组成员 · 有效");
    }

    @Test
    public void showsEffectivePermissionsWithDelegationLimits() {
        has(subproject().tap("我的有效权限"), "可继续下放的上限 · 1#楼主体",
            "施工日志 · 有效：查看、新增、修改本人记录 · 可下放：查看、新增");
    }

    @Test
    public void createsAGroupUnderTheSubproject() {
        AppDriver app = subproject().tap("新增小组").type("例如：土建一组", "模板班组").tap("确认新增小组");
        has(app, "主机已确认新增小组", "东区综合楼工程 → 1#楼主体 → 模板班组 · 小组");
    }

    @Test
    public void addsAnAssignmentButNotWithoutARole() {
        // The first confirm has no role chosen and must be refused; the dialog stays open, so the
        // same driver then picks a role and confirms again.
        AppDriver app = subproject().tap("新增任职").select(1, "孙复核").tap("确认新增");
        has(app, "请至少选择一项角色。");
        // An accepted write moves the grant revision shown in the dialog from the seeded 41 to 42.
        has(app.tap("执行人员").tap("确认新增"), "主机已确认新增任职", "授权版本：42", "孙复核（checker） · 执行人员 · 有效");
    }

    @Test
    public void addsAGrantButNoPassOnBeyondItsOperations() {
        // Pass-on 查看 is chosen while 新增 is the only business operation, so the grant is refused;
        // adding 查看 to the business operations makes the same pass-on acceptable.
        AppDriver app = subproject().tap("新增授权").select(2, "施工日志").tap("业务：新增").tap("允许继续下放：查看").tap("确认新增");
        has(app, "再授权不能超出业务能力。");
        has(app.tap("业务：查看").tap("确认新增"), "主机已确认新增独立授权", "授权：施工日志 · 查看、新增 · 此范围记录\n可继续下放：查看");
    }

    @Test
    public void shortensAnAssignmentButNotToAPastDate() {
        // The field with hint 例如 takes the new deadline; a past one is refused, and the same field
        // is retyped with a later one before confirming again.
        AppDriver app = subproject().tap("调整期限").type("说明调整原因", "工期提前").type("例如", "2020-01-01 10:00").tap("确认调整期限");
        has(app, "截止时间须晚于当前时间。");
        has(app.type("例如", "2029-06-30 18:00").tap("确认调整期限"), "主机已确认任职期限已收窄", "→ 2029-06-30");
    }

    @Test
    public void endsAnAssignmentOnlyWithAReason() {
        AppDriver app = subproject().tap("结束任职").tap("确认结束");
        has(app, "请填写离任原因。");
        has(app.type("说明离任原因", "调往二期").tap("确认结束"), "主机已确认结束该项任职", "李明（executor） · 负责人 · 已结束或待生效");
    }

    @Test
    public void narrowsAGrantItIssued() {
        // Tapping 保留业务：新增 drops 新增 from the kept operations, leaving 查看 and 修改本人记录 on the grant.
        AppDriver app = subproject().tap("收窄").tap("保留业务：新增").type("说明收窄原因", "只保留查看与修改").tap("确认收窄");
        has(app, "主机已确认收窄", "授权：事项 · 查看、修改本人记录 · 此范围记录");
    }

    @Test
    public void revokesAGrantAndItsDependentBranch() {
        AppDriver app = subproject().tap("撤回").type("说明撤回原因", "改由项目部直接管理").tap("确认撤回");
        // Revoking is one write, so the revision moves once, from 41 to 42, and no 事项 grant line
        // remains in the dialog.
        has(app, "主机已确认撤回", "授权版本：42");
        assertFalse(app.screen(), app.screen().contains("授权：事项"));
    }

    @Test
    public void transfersTheSubprojectLead() {
        AppDriver app = mine().tap("管理").tap("负责人转交").tap("1#楼主体 · 小项目").tap("李明 · cb000000000000000000000000000002");
        // Select 1 picks the new lead, the field hinted 必填 takes the reason, select 2 the transfer
        // mode and select 3 the grant whose operations are carried over.
        app.select(1, "周安全").type("必填", "李明调往二期").select(2, "转交所选能力").select(3, "cc000000000000000000000000000001");
        app.tap("业务：查看").tap("业务：新增").tap("核对并转交");
        has(app, "确认负责人转交", "新负责人：周安全（safety）");
        has(app.tap("确认转交"), "主机已确认负责人转交");
        // The new lead's grant holds exactly the two operations tapped before the check.
        has(manage(app.tap("我的任职与权限")), "周安全（safety） · 负责人 · 有效", "授权：事项 · 查看、新增 · 此范围记录");
    }
}
