/*
 * Drives the update notice through the activity against a local manifest host. serve() creates a
 * temporary manifest file and starts UpdateHost on it, and each test writes rows with offer(). A
 * test then triggers a check and reads the rendered screen and the latest toast. auto() reaches
 * the automatic check by letting five minutes of main-looper time pass, and check() taps 检查更新 for
 * the manual one. Both wait in settle() for the check's thread to finish.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateHost;

/** The update notice (jobs 2.1-2.4) against the stand-in manifest host. */
public class UpdateJobsTest extends AppTest {
    /**
     * Version 2.1.0 with code 2 is the upgrade offer, since the banner text expects the app to be
     * 2.0.0. The tests use row("2.0.0", 1) as the no-newer-build case.
     */
    static final String NEWER = row("2.1.0", 2);
    Path manifest;
    UpdateHost updates;

    /**
     * Only version and versionCode vary. The file name embeds the version, which is how the
     * download test expects a URL ending in EngineeringEmployee-android-2.1.0.apk.
     */
    static String row(String version, int code) {
        return "{\"kind\":\"employee\",\"platform\":\"android\",\"packageName\":\"com.pritavo.employee.v2\",\"version\":\"" + version
            + "\",\"versionCode\":" + code + ",\"file\":\"EngineeringEmployee-android-" + version + ".apk\",\"bytes\":1024,\"sha256\":\""
            + "ab".repeat(32) + "\"}";
    }

    /**
     * Replaces the whole manifest, and a second offer within a test is expected to change what the
     * next check reads.
     */
    void offer(String... rows) throws Exception {
        Files.write(manifest, ("{\"files\":[" + String.join(",", rows) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void serve() throws Exception {
        manifest = Files.createTempFile("manifest", ".json");
        updates = UpdateHost.start(manifest);
    }

    @After
    public void stopServing() throws Exception {
        // updates may be a host the test restarted, as in
        // manualCheckGivesNewerLatestAndUnreachable, so this stops whichever host is current.
        updates.stop();
        Files.deleteIfExists(manifest);
    }

    /** Waits until the update check, which runs on the notice's own thread, has answered. */
    String settle() throws Exception {
        // Reads the private checking flag by reflection and polls at most 400 times with 25 ms
        // sleeps, about ten seconds. Each pass idles the main looper so that results posted from
        // the check's thread get delivered. After the last pass it returns the screen whether or
        // not the flag has cleared.
        java.lang.reflect.Field checking = EmployeeUpdates.class.getDeclaredField("checking");
        checking.setAccessible(true);
        for (int i = 0; i < 400 && checking.getBoolean(activity.updates); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return driver.idle().screen();
    }

    String auto() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        return settle();
    }

    String check(String answer) throws Exception {
        driver.tap("检查更新");
        String screen = settle();
        assertEquals(answer, ShadowToast.getTextOfLatestToast());
        return screen;
    }

    @Test
    public void automaticCheckShowsTheBannerForAHigherBuildOnly() throws Exception {
        offer(NEWER);
        String screen = auto();
        assertTrue(screen.contains("员工端有新版本 2.1.0，当前为 2.0.0。请保存当前工作后更新。") && screen.contains("[下载更新]"));
        offer(row("2.0.0", 1));
        assertFalse(auto().contains("员工端有新版本"));
    }

    @Test
    public void manualCheckGivesNewerLatestAndUnreachable() throws Exception {
        offer(NEWER);
        assertTrue(check("发现新版，请使用上方“下载更新”。").contains("员工端有新版本 2.1.0"));
        offer(row("2.0.0", 1));
        assertFalse(check("当前已是最新员工端（2.0.0）。").contains("员工端有新版本"));
        updates.stop();
        // A host on a sibling file that is never written cannot serve a manifest, and the notice
        // must report this with the unreachable toast.
        updates = UpdateHost.start(manifest.resolveSibling("none.json"));
        check("暂时无法检查更新，请稍后重试。当前工作可以继续。");
    }

    @Test
    public void downloadOpensTheOfferedBuild() throws Exception {
        offer(NEWER);
        check("发现新版，请使用上方“下载更新”。");
        driver.tap("下载更新");
        // The started intent's data is the downloads base joined with the offered row's file name.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://downloads.example/downloads/EngineeringEmployee-android-2.1.0.apk", opened.getDataString());
    }

    @Test
    public void laterHidesTheBannerUntilAManualCheck() throws Exception {
        offer(NEWER);
        check("发现新版，请使用上方“下载更新”。");
        assertFalse(driver.tap("稍后提醒").screen().contains("员工端有新版本"));
        // After 稍后提醒, an automatic check must keep the banner hidden, while the manual check below
        // brings it back.
        assertFalse(auto().contains("员工端有新版本"));
        assertTrue(check("发现新版，请使用上方“下载更新”。").contains("员工端有新版本 2.1.0"));
    }

    @Test
    public void aManifestWithTwoAndroidRowsIsRefused() throws Exception {
        // Two android employee rows make the manifest invalid, and the notice shows this like an
        // unreachable host, with no banner.
        offer(NEWER, row("2.2.0", 3));
        assertFalse(check("暂时无法检查更新，请稍后重试。当前工作可以继续。").contains("员工端有新版本"));
    }
}
