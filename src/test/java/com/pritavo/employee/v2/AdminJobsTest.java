package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Project administration and business accounts (jobs 4.1-4.5, 5.1-5.9) against the stand-in host. */
public class AdminJobsTest extends AppTest {
    static final String EAST = "b1000000000000000000000000000001";

    /** Signs in (again) from 账号与接入. */
    AppDriver as(String username, String password) {
        activity.menu();
        return signIn(username, password);
    }

    /** Signed in as the seeded admin, in the east project's 项目与成员. */
    AppDriver projectAdmin() {
        return as("admin", "admin123").tap("东区综合楼工程").tap("项目与成员");
    }

    AppDriver accounts() {
        return projectAdmin().tap("账号管理");
    }

    @Test
    public void projectAdminIsForAdminsOnly() throws Exception {
        AppDriver app = signIn("manager", "manager123").tap("东区综合楼工程");
        assertFalse(app.screen().contains("项目与成员"));
        MobileFullBusiness.showProjectAdmin(activity);
        assertTrue(app.idle().screen().contains("项目与成员管理需要业务管理员权限。"));

        String admin = projectAdmin().screen();
        assertTrue(admin, admin.contains("当前项目：东区综合楼工程") && admin.contains("项目：西区变电所安装工程")
            && admin.contains("[在专业大类下新建小项目]"));
    }

    @Test
    public void createsASubprojectAndDeletesItOnceEmpty() throws Exception {
        AppDriver app = projectAdmin().tap("在专业大类下新建小项目").tap("机电").tap("王建国（manager）");
        app.tap("确认保存");
        assertTrue(app.screen().contains("请填写小项目名称。"));
        app.type("短期工程名称", "临时配电改造").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("项目与成员管理"));
        assertTrue(host.accounts().matches("(?s).*王建国 / [^\n]*; 临时配电改造: manager\n.*"));

        // The chooser lists the host's projects now, not those of the sign-in.
        app.tap("东区综合楼工程 ▾").tap("临时配电改造").tap("项目与成员").tap("受控删除当前项目");
        app.type("请键入当前项目名称", "临时配电").tap("确认保存");
        assertTrue(app.screen().contains("确认名称与当前项目名称不同，未发送。"));
        app.type("请键入当前项目名称", "临时配电改造").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("工作台") && !app.screen().contains("临时配电改造"));
        assertFalse(host.accounts().contains("临时配电改造"));
    }

    @Test
    public void renamesTheCurrentProject() throws Exception {
        AppDriver app = projectAdmin().tap("当前项目改名");
        app.type("请输入新名称", "  ").tap("确认保存");
        assertTrue(app.screen().contains("请填写项目名称。"));
        app.type("请输入新名称", "东区综合楼工程一期").tap("确认保存");
        assertEquals("东区综合楼工程一期", host.project(EAST).getString("name"));
        assertTrue(app.screen(), app.screen().contains("东区综合楼工程一期 · 当前账号可用的项目功能。"));
        String chooser = app.tap("东区综合楼工程一期 ▾").screen();
        assertTrue(chooser, chooser.contains("- 东区综合楼工程一期") && !chooser.contains("- 东区综合楼工程\n"));
    }

    @Test
    public void setsAMembersProjectRoles() throws Exception {
        AppDriver app = projectAdmin().tap("设置当前项目成员角色").tap("executor · 李明");
        assertTrue(app.screen(), app.screen().contains("[x] executor") && app.screen().contains("[x] finance_summary"));
        app.tap("executor").tap("finance_summary").tap("保存");
        assertTrue(app.screen().contains("至少保留一个项目角色"));
        app.tap("设置当前项目成员角色").tap("executor · 李明").tap("reviewer").tap("保存");
        assertTrue(app.screen(), app.screen().contains("成员角色已由主机保存并记录。"));
        assertTrue(host.accounts().contains("李明 / 东区综合楼工程: executor, reviewer, finance_summary"));
    }

    @Test
    public void createsAnAccountThatSignsInWithItsTemporaryPassword() throws Exception {
        AppDriver app = accounts();
        assertTrue(app.screen(), app.screen().contains("系统管理员 · admin · 业务管理员 · 启用")
            && app.screen().contains("冯离职 · former · 普通员工 · 停用") && app.screen().contains("[删除停用账号 · former]"));
        app.tap("创建账号").type("登录名", "Zhang").type("姓名", "张三").type("单位", "施工总承包项目部").tap("确认创建账号");
        assertTrue(app.screen().contains("登录名须为 3–64 位小写字母"));
        app.type("登录名", "zhang.san").tap("确认创建账号");
        String shown = app.screen();
        assertTrue(shown, shown.contains("账号已创建，请单独交给本人"));
        String temporary = shown.replaceAll("(?s).*临时密码：([a-f0-9]{32}).*", "$1");
        app.tap("已知晓");
        assertTrue(app.screen().contains("张三 · zhang.san · 普通员工 · 启用"));
        assertTrue(as("zhang.san", temporary).screen().contains("首次登录请先修改临时密码。"));
    }

    @Test
    public void renamesResetsAndTogglesAnAccount() throws Exception {
        AppDriver app = accounts().tap("修改姓名 · executor").type("请输入新姓名", "李明明").tap("确认保存");
        assertTrue(app.screen(), app.screen().contains("李明明 · executor · 普通员工 · 启用"));

        app.tap("重置临时密码 · executor").tap("确认重置");
        String temporary = app.screen().replaceAll("(?s).*临时密码：([a-f0-9]{32}).*", "$1");
        app.tap("已知晓").tap("停用账号 · executor").tap("确认");
        assertTrue(app.screen(), app.screen().contains("李明明 · executor · 普通员工 · 停用"));
        app.tap("启用账号 · executor").tap("确认");
        assertTrue(app.screen().contains("李明明 · executor · 普通员工 · 启用"));
        assertTrue(as("executor", temporary).screen().contains("首次登录请先修改临时密码。"));
    }

    @Test
    public void requestsAndCancelsATransfer() throws Exception {
        AppDriver app = accounts().tap("移交责任 · former").select(1, "李明 · executor").type("移交说明", "交接一号楼事项")
            .tap("发起，等待本人接收");
        assertTrue(app.screen(), app.screen().contains("已发起移交，等待接收人本人确认。原账号继续停用。"));
        app.tap("移交责任 · former");
        assertTrue(app.screen().contains("等待接收人确认"));
        app.tap("取消待接收移交");
        assertTrue(app.screen(), app.screen().contains("已取消移交，原账号仍停用。"));
        app.tap("移交责任 · former");
        assertTrue(app.screen().contains("发起账号责任移交"));
    }

    @Test
    public void receiverDeclinesThenAcceptsAndTheAccountIsDeleted() throws Exception {
        AppDriver app = accounts().tap("删除停用账号 · former");
        assertTrue(app.screen().contains("暂不能删除：[\"未移交：东区综合楼工程 · 岗位 executor\"]"));
        app.tap("移交责任 · former").select(1, "李明 · executor").tap("发起，等待本人接收");

        as("executor", "executor123").tap("账号与接入").tap("接收账号移交");
        assertTrue(app.screen(), app.screen().contains("冯离职 · former"));
        app.tap("拒绝接收").type("拒绝接收", "拒绝").tap("拒绝接收");
        assertTrue(app.screen().contains("确认文字不匹配。"));
        assertTrue(app.type("拒绝接收", "拒绝接收").tap("拒绝接收").screen().contains("已拒绝接收，原责任未改变。"));

        accounts().tap("移交责任 · former").select(1, "李明 · executor").tap("发起，等待本人接收");
        as("executor", "executor123").tap("账号与接入").tap("接收账号移交").tap("本人确认接收").type("确认接收", "确认接收").tap("确认接收");
        assertTrue(app.screen().contains("已接收。管理员可核对后删除原停用账号，历史作者保留。"));

        accounts().tap("删除停用账号 · former").type("完整登录名", "former").tap("确认删除停用账号");
        assertTrue(app.screen(), app.screen().contains("登录账号已移除，历史身份和审计保留。"));
        assertFalse(host.accounts().contains("冯离职"));
    }
}
