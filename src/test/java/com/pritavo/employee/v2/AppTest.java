package com.pritavo.employee.v2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHttp;
import standin.BusinessHost;
import standin.DeviceKeyStore;

/** Base of the job tests: a fresh stand-in host and a live MainActivity per test, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    BusinessHost host;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AppDriver driver;

    @Before
    public void open() throws Exception {
        DeviceKeyStore.install();
        AndroidHttp.install();
        host = BusinessHost.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        driver = new AppDriver(activity);
    }

    @After
    public void close() {
        try { controller.pause().stop().destroy(); } finally { host.stop(); }
    }

    /** Imports the host's invite and signs in on the app's own screens (账号与接入, then 登录). */
    AppDriver signIn(String username, String password) {
        driver.tap("导入邀请").invite(host.invite()).tap("确认");
        return driver.tap("登录").type("业务账号", username).type("密码", password).tap("登录");
    }
}
