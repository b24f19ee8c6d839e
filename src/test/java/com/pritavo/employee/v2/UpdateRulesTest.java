/*
 * Calls EmployeeUpdates.parse and UpdateOffer.deferred directly, without the activity. manifest()
 * puts a windows row ahead of the given android rows, so parse has to pick the android employee
 * row out of a mixed list. android() yields a valid row that each malformed case breaks with a
 * single put.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateRulesTest {
    private static JSONObject android(String version, long code) throws Exception {
        return new JSONObject().put("kind", "employee").put("platform", "android").put("version", version)
            .put("file", "EngineeringEmployee-android-" + version + ".apk").put("sha256", "e".repeat(64))
            .put("packageName", "com.pritavo.employee.v2").put("bytes", 1000).put("versionCode", code);
    }

    private static String manifest(JSONObject... rows) throws Exception {
        JSONArray files = new JSONArray().put(new JSONObject().put("kind", "employee").put("platform", "windows"));
        for (JSONObject row : rows) files.put(row);
        return new JSONObject().put("files", files).toString();
    }

    @Test
    public void offersOnlyAHigherBuildThatIsNotAnOlderVersion() throws Exception {
        // 1.10.0 is numerically after 1.9.0.
        UpdateOffer offer = EmployeeUpdates.parse(manifest(android("1.10.0", 110)), "1.9.0", 109);
        assertEquals("1.10.0", offer.version);
        assertEquals("https://downloads.example/downloads/EngineeringEmployee-android-1.10.0.apk", offer.downloadUrl());
        assertNull(EmployeeUpdates.parse(manifest(android("1.10.0", 110)), "1.10.0", 110));
        // Version code 200 is above 109, but version 1.8.0 is older than 1.9.0, so there is no
        // offer: both the code and the version must be higher.
        assertNull(EmployeeUpdates.parse(manifest(android("1.8.0", 200)), "1.9.0", 109));
    }

    @Test
    public void rejectsMalformedManifests() throws Exception {
        // Each manifest pairs with the message at the same index in errors. The cases are two
        // android rows, a file name that does not match the version, a fractional byte count, a
        // version part with a leading zero, and no android row at all.
        String[] manifests = {
            manifest(android("1.10.0", 110), android("1.11.0", 111)),
            manifest(android("1.10.0", 110).put("file", "other.apk")),
            manifest(android("1.10.0", 110).put("bytes", 1.5)),
            manifest(android("1.02.0", 110)),
            manifest() };
        String[] errors = { "UPDATE_DUPLICATE_PLATFORM", "UPDATE_PACKAGE", "UPDATE_INTEGER", "UPDATE_VERSION", "UPDATE_EMPLOYEE_MISSING" };
        for (int i = 0; i < manifests.length; i++) {
            // fail throws an AssertionError, which catch (Exception) does not catch. A manifest
            // that parses therefore fails the test, with the expected code as the message.
            try { EmployeeUpdates.parse(manifests[i], "1.9.0", 109); fail(errors[i]); }
            catch (Exception e) { assertEquals(errors[i], e.getMessage()); }
        }
    }

    @Test
    public void laterDefersOnlyThisBuildForTwelveHours() {
        UpdateOffer offer = new UpdateOffer("1.10.0", "f", "e".repeat(64), 1, 110);
        long now = 1_000_000_000L, hour = 3_600_000L;
        // The offer counts as deferred when the third argument is twelve hours after now. It does
        // not when that argument is a millisecond before now or thirteen hours after.
        assertTrue(UpdateOffer.deferred(offer, offer.key(), now + 12 * hour, now));
        assertFalse(UpdateOffer.deferred(offer, offer.key(), now - 1, now));
        assertFalse(UpdateOffer.deferred(offer, offer.key(), now + 13 * hour, now));
        // A key whose version-code part is 111 instead of the offer's 110 is not deferred, so a
        // deferral covers only one build.
        assertFalse(UpdateOffer.deferred(offer, "1.10.0:111:" + "e".repeat(64), now + hour, now));
    }
}
