/*
 * Drives the main activity under Robolectric through an AppDriver and checks that the first screen
 * offers invite import but no sign-in. It then feeds two invites that must each be refused with
 * the invalid-or-expired message, leaving a dialog open and no profile on the API object.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startsOnTheAccessScreenAndRefusesAForeignOrExpiredInvite() throws Exception {
        AppDriver app = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
        String start = app.screen();
        assertTrue(start, start.contains("账号与接入") && start.contains("[导入邀请]") && !start.contains("[登录]"));

        // Both are refused by the product and expiry checks, before any certificate is read.
        JSONObject invite = new JSONObject().put("format", 1).put("product", "engineering-client")
            .put("origin", "https://localhost:8443").put("expiresAt", System.currentTimeMillis() + 3_600_000L)
            .put("certificate", "").put("certificateSha256", "");
        // This first invite expires an hour from now, so only its product value differs from the
        // second one below.
        app.tap("导入邀请").invite(invite.toString()).tap("确认");
        String refused = app.screen();
        assertTrue(refused, refused.contains("邀请无效或过期，请重新领取。"));
        // With the product corrected, the only remaining fault is the expiry, set one second in
        // the past.
        invite.put("product", "engineering-employee").put("expiresAt", System.currentTimeMillis() - 1000);
        // The refused import keeps its dialog open, so the invite is typed again without tapping
        // the import button first.
        app.invite(invite.toString()).tap("确认");
        assertTrue(app.screen().contains("邀请无效或过期，请重新领取。"));
        assertNotNull(app.dialog());
        assertNull(app.a.api.profile);
    }
}
