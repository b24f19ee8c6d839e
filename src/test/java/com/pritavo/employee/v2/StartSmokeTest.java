package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartSmokeTest extends AppTest {
    @Test
    public void importsTheInviteAndSignsIn() {
        String screen = signIn("manager", "manager123").screen();
        assertTrue(screen, screen.contains("工作台") && screen.contains("王建国"));
        assertEquals("manager", activity.signedInUser.optString("username"));
    }
}
