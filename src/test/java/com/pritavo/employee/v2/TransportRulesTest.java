/*
 * Unit-tests the transport rules without a running host. invite() builds a valid invite around the
 * fixed certificate, and the invite tests change one field at a time to see Transport.invite
 * accept or refuse it. The signing test computes an HMAC-SHA256 independently and compares it with
 * Transport.sign. The last test calls ThreeModuleMutation.acknowledgement directly.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

public class TransportRulesTest {
    // Self-signed EC certificate made with keytool, valid 2000-01-01 to 2109.
    private static final String PEM =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBNjCB3aADAgECAggK9y3sK/xTjTAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwR0\n" +
            "ZXN0MCAXDTAwMDEwMTExMjYyOFoYDzIxMDkwNzA4MTEyNjI4WjAPMQ0wCwYDVQQD\n" +
            "EwR0ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEoBXO+rjqmlz8KR/H/npb\n" +
            "p1h29yOXB+v5dgbJhwtH1z+fUBD76uVGs+K0XWbBp9hG8/jykZUic5KwNss7VN4v\n" +
            "56MhMB8wHQYDVR0OBBYEFGAN+lELOYfP9UTtJnee7Enw0BHoMAoGCCqGSM49BAMC\n" +
            "A0gAMEUCIHNkKgAjsxNSW7ALycKRqydcF62XKrb6hEpGBjmqqyrNAiEA3AnJE5TR\n" +
            "0dOzDheyszUKY/l5/JItJ5g5LiakMyUFIDg=\n" +
            "-----END CERTIFICATE-----\n";

    private static String sha256(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, so each byte prints as
        // exactly two lowercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static JSONObject invite() throws Exception {
        // The pin is the SHA-256 of the certificate's DER encoding, not of the PEM text, and the
        // expiry is 3,600,000 ms, one hour, ahead.
        byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII))).getEncoded();
        return new JSONObject().put("format", 1).put("product", "engineering-employee").put("origin", "https://host.example:8443")
            .put("expiresAt", System.currentTimeMillis() + 3_600_000L).put("certificate", PEM).put("certificateSha256", sha256(der));
    }

    @Test
    public void inviteAcceptsAValidPinnedInvite() throws Exception {
        JSONObject accepted = Transport.invite(invite().toString());
        assertEquals("https://host.example:8443", accepted.getString("origin"));
    }

    @Test
    public void inviteRefusesOtherProductExpiryAndWrongPin() throws Exception {
        // Each case changes one field of a valid invite: another product, an expiry 1 ms in the
        // past, a plain http origin, and a pin over a single zero byte that cannot match the
        // certificate.
        JSONObject[] bad = {
            invite().put("product", "engineering-client"),
            invite().put("expiresAt", System.currentTimeMillis() - 1),
            invite().put("origin", "http://host.example"),
            invite().put("certificateSha256", sha256(new byte[1])) };
        // The first three cases share one message; only the pin mismatch reports a certificate
        // failure.
        String[] expected = { "邀请无效或过期，请重新领取。", "邀请无效或过期，请重新领取。", "邀请无效或过期，请重新领取。", "邀请的证书校验失败。" };
        for (int i = 0; i < bad.length; i++) {
            // fail throws AssertionError, which catch (Exception) does not take, so an accepted
            // invite fails the test instead of being compared.
            try { Transport.invite(bad[i].toString()); fail("accepted case " + i); }
            catch (Exception e) { assertEquals(expected[i], e.getMessage()); }
        }
    }

    @Test
    public void signIsHmacSha256OverTheCanonicalRequest() throws Exception {
        String secret = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
        JSONObject profile = new JSONObject().put("id", "device-7").put("secret", secret);
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        // The canonical form joins, with newlines, a fixed label, the device id, the timestamp,
        // the fourth argument, the method, the path with its query, and the body's hex SHA-256.
        String canonical = "engineering-device-v1\ndevice-7\n1700000000000\nabcd\nPOST\n/api/me?x=1\n" + sha256(body);
        byte[] key = new byte[32];
        // The secret's 64 hex characters are parsed two at a time into a 32-byte key, not used as
        // text.
        for (int i = 0; i < 32; i++) key[i] = (byte) Integer.parseInt(secret.substring(i * 2, i * 2 + 2), 16);
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))) expected.append(String.format("%02x", b & 0xff));
        assertEquals(expected.toString(), Transport.sign(profile, "1700000000000", "abcd", "POST", "/api/me?x=1", body));
    }

    // Transport.confirms is reached only after a host reply, so the project rule it applies is
    // tested directly.
    @Test
    public void projectWriteIsAcknowledgedOnlyByOkAndTheNextRevision() throws Exception {
        // A reply counts only when ok is the boolean true and revision is numerically the next
        // one, 7 + 1 = 8; 8.0 passes, while 8.5, 9, the string "8" or ok as the string "true" do
        // not.
        assertTrue(ThreeModuleMutation.acknowledgement(new JSONObject("{\"ok\":true,\"revision\":8}"), 7));
        assertTrue(ThreeModuleMutation.acknowledgement(new JSONObject("{\"ok\":true,\"revision\":8.0}"), 7));
        assertFalse(ThreeModuleMutation.acknowledgement(new JSONObject("{\"ok\":true,\"revision\":8.5}"), 7));
        assertFalse(ThreeModuleMutation.acknowledgement(new JSONObject("{\"ok\":true,\"revision\":9}"), 7));
        assertFalse(ThreeModuleMutation.acknowledgement(new JSONObject("{\"ok\":true,\"revision\":\"8\"}"), 7));
        assertFalse(ThreeModuleMutation.acknowledgement(new JSONObject("{\"ok\":\"true\",\"revision\":8}"), 7));
        // The same reply passed as a string instead of a parsed object is refused.
        assertFalse(ThreeModuleMutation.acknowledgement("{\"ok\":true,\"revision\":8}", 7));
    }
}
