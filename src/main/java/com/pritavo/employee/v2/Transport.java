/*
 * Sends signed HTTPS requests to one host whose leaf certificate is pinned by SHA-256. Each
 * state-changing request is kept as a local pending-review record until the reply proves the save.
 * Every request passes through the six-argument bytes. There, beforeWrite classifies the path and
 * registers a journal entry before any traffic, bytesMeasuredCore performs the exchange under a
 * shared deadline, and confirms judges the reply. The profile, cookie, CSRF token and business
 * identity are shared instance state. The profile must be set before any request, and the identity
 * is set only by /api/login or /api/me replies handled in call.
 */
package com.pritavo.employee.v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The mutable fields have no synchronization; only RequestCancellation below uses synchronized
 * methods.
 */
final class Transport {
    /**
     * Cached TLS context, rebuilt in bytesMeasuredCore whenever the profile's certificateSha256
     * differs from ctxPin.
     */
    SSLContext ctx;
    /**
     * When null, reads still work, but every write that beforeWrite would register is refused
     * before sending.
     */
    PendingWriteJournal pendingJournal;
    /**
     * Host profile: origin and certificateSha256, plus, when present, the device id and the hex
     * secret used for request signing.
     */
    JSONObject profile;
    /**
     * Holds only the name=value part of the last engineering_session Set-Cookie; it is sent as the
     * Cookie header only when non-empty.
     */
    String cookie = "";
    /**
     * Sent as X-CSRF-Token only when non-empty; clear() resets it.
     */
    String csrf = "";
    // 最近一次由 /api/login 或 /api/me 核对过的业务账号 id：本机待核对记录的账号键。
    // 退出或 clear() 时清空。
    private String businessIdentity = "";
    /**
     * The certificate hash ctx was built for; comparing against it avoids building a new SSL
     * context on every request.
     */
    String ctxPin = "";

    // 失败类型：
    //   ApiFailure — 服务器返回了非 2xx 状态；error 取自响应 JSON。
    //   Exception(中文) — 本机失败：网络、证书、确认或校验。
    static final class ApiFailure extends Exception {
        /**
         * HTTP status, or 0 when a 2xx reply lacked a verifiable save confirmation.
         */
        final int status;
        /**
         * True when the write may have taken effect on the server, so the caller cannot treat it
         * as not applied.
         */
        final boolean outcomeUnknown;
        ApiFailure(int status, String message) { this(status, message, false); }
        ApiFailure(int status, String message, boolean outcomeUnknown) {
            super(message); this.status = status; this.outcomeUnknown = outcomeUnknown;
        }
        /**
         * If the body is not a JSON object, the generic status message is kept and outcomeUnknown
         * stays false. For example, a 409 with code DEVICE_REVOKED_DURING_REQUEST gives
         * outcomeUnknown true even without outcome UNKNOWN_NO_REPLAY, while the same code on a 400
         * does not.
         */
        static ApiFailure fromResponse(int statusCode, byte[] body) {
            String message = "请求未完成（" + statusCode + "）";
            boolean unknown = false;
            try {
                JSONObject error = new JSONObject(new String(body, StandardCharsets.UTF_8));
                message = error.optString("error", message);
                unknown = "UNKNOWN_NO_REPLAY".equals(error.optString("outcome"));
                String code = error.optString("code");
                if (statusCode == 409 && (
                    "VPN_CHANGED_DURING_REQUEST".equals(code)
                        || "DEVICE_REVOKED_DURING_REQUEST".equals(code)
                        || "OPS_AUTHORIZATION_CHANGED_DURING_REQUEST".equals(code)
                )) {
                    unknown = true;
                }
            } catch (Exception ignored) {
            }
            return new ApiFailure(statusCode, message, unknown);
        }
    }

    /**
     * Lets another thread abort an in-flight request. The stop flag is sticky once set, and after
     * cancel, bind refuses to attach any further connection.
     */
    static final class RequestCancellation {
        private HttpsURLConnection active;
        private boolean stop;
        synchronized void bind(HttpsURLConnection connection) throws Exception {
            check();
            active = connection;
        }
        /**
         * Clears only if this same connection is still bound, so an unbind from an earlier request
         * cannot drop a newer binding.
         */
        synchronized void unbind(HttpsURLConnection connection) { if (active == connection) active = null; }
        /**
         * Disconnecting the bound connection interrupts its pending I/O, which bytesMeasuredCore
         * then reports as a failed exchange.
         */
        synchronized void cancel() { stop = true; if (active != null) active.disconnect(); }
        synchronized boolean cancelled() { return stop; }
        synchronized void check() throws Exception { if (stop) throw new Exception("已取消生成，未保存。"); }
    }

    /**
     * Lowercase, two digits per byte; masking with 0xff stops negative bytes from sign-extending,
     * so -1 becomes ff.
     */
    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }

    /**
     * Reads digit pairs, so "0aff" gives {10, -1}; an odd trailing digit is ignored, and a non-hex
     * pair throws NumberFormatException.
     */
    static byte[] unhex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Lowercase hex SHA-256, the form in which pins, body hashes and journal keys are compared
     * throughout this class.
     */
    static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * The canonical text joins, with newlines, a fixed version tag, device id, timestamp, nonce,
     * method, path including any query, and the body hash. It is keyed by the hex-decoded secret,
     * so changing any field or their order changes the signature.
     */
    static String sign(JSONObject profile, String timestamp, String nonce, String method, String path, byte[] body) throws Exception {
        String canonical = String.join("\n", "engineering-device-v1", profile.getString("id"), timestamp, nonce, method, path, hash(body));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(unhex(profile.getString("secret")), "HmacSHA256"));
        return hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Any missing key, wrong value, expired date, invalid certificate or hash mismatch throws; the
     * invite is returned only after all checks pass.
     */
    static JSONObject invite(String payload) throws Exception {
        JSONObject invite = new JSONObject(payload);
        URI origin = new URI(invite.getString("origin"));
        if (invite.getInt("format") != 1 || !invite.getString("product").equals("engineering-employee")
                || !"https".equals(origin.getScheme()) || origin.getUserInfo() != null
                || origin.getRawQuery() != null || origin.getFragment() != null || !origin.getPath().isEmpty()
                || invite.getLong("expiresAt") < System.currentTimeMillis()) {
            throw new Exception("邀请无效或过期，请重新领取。");
        }
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(invite.getString("certificate").getBytes(StandardCharsets.US_ASCII)));
        certificate.checkValidity();
        // Compares the DER encoding's lowercase hex digest with certificateSha256 exactly, so an
        // uppercase pin in the invite fails.
        if (!hash(certificate.getEncoded()).equals(invite.getString("certificateSha256"))) throw new Exception("邀请的证书校验失败。");
        return invite;
    }

    /**
     * Profile, ctx and pendingJournal are kept, so the same host can be used again after a fresh
     * login.
     */
    void clear() {
        LoadDiagnostics.clearContext();
        cookie = "";
        csrf = "";
        businessIdentity = "";
    }

    /**
     * Marks a write refused before any bytes were sent, unlike ApiFailure, whose outcome may be
     * unknown.
     */
    static final class LocalWriteRefusal extends Exception {
        LocalWriteRefusal(String message) { super(message); }
    }

    /**
     * Carries what beforeWrite registered and what confirms checks in the reply; the target fields
     * are filled only for user.name and user.create.
     */
    private static final class MutationAttempt {
        PendingWriteJournal.Entry entry;
        String kind;
        String action;
        int revision;
        String targetId;
        String targetName;
        String targetUsername;
    }

    // 待核对记录的归属键：来源（源点与证书 SHA-256 的摘要）与当前业务账号 id 的摘要。
    // 账号身份未核对时拒绝。
    private String journalHost() throws Exception {
        // Keying on origin plus pin means the same origin reached with a different certificate
        // gets a separate set of records.
        if (profile == null) throw new Exception("请先确认业务服务。");
        return hash((profile.getString("origin") + "\n" + profile.getString("certificateSha256"))
            .getBytes(StandardCharsets.UTF_8));
    }

    private String journalActor() throws Exception {
        // An empty identity, as before login or after logout, is refused rather than filing
        // records under no account.
        if (!businessIdentity.matches("[a-f0-9]{32}")) {
            throw new Exception("无法核对当前业务账号，尚未发送。请正常登录后继续。");
        }
        return hash(businessIdentity.getBytes(StandardCharsets.UTF_8));
    }

    List<PendingWriteJournal.Entry> pendingEntries() throws Exception {
        if (pendingJournal == null) throw new Exception("本机待核对存储不可用。");
        // Only records for the current host and verified account are returned.
        return pendingJournal.list(journalHost(), journalActor());
    }

    void bindPendingReview(
        String requestId,
        String opaqueApproval,
        String focusSnapshot,
        PendingReviewRegistry.Reviewer reviewer
    ) throws Exception {
        // Any registry or key failure becomes LocalWriteRefusal, so callers treat it as nothing
        // sent.
        try {
            PendingReviewRegistry.bind(
                requestId, journalHost(), journalActor(), opaqueApproval, focusSnapshot, reviewer);
        } catch (Exception exception) {
            throw new LocalWriteRefusal(exception.getMessage());
        }
    }

    /**
     * The entry is released only inside the callback handed to PendingReviewRegistry.review, and
     * only when a matching record exists; the registry's result is returned.
     */
    boolean reviewPending(String requestId, boolean resolved) throws Exception {
        String host = journalHost();
        String actor = journalActor();
        // 重新读取 /api/me，确认账号与服务未变化后再处理待核对记录。
        call("/api/me", null);
        // If /api/me now reports a different account or the profile changed, the keys differ and
        // nothing is reviewed.
        if (!host.equals(journalHost()) || !actor.equals(journalActor())) {
            throw new Exception("原账号或服务已变化，未解除待核对标记。");
        }
        if (pendingJournal == null) throw new Exception("本机待核对存储不可用。");
        // 取最后一条 requestId 相符的记录
        PendingWriteJournal.Entry selected = null;
        // Later matches overwrite earlier ones, so the last listed record wins; the result is null
        // if none match.
        for (PendingWriteJournal.Entry item : pendingJournal.list(host, actor)) {
            if (item.requestId.equals(requestId)) {
                selected = item;
            }
        }
        PendingWriteJournal.Entry target = selected;
        return PendingReviewRegistry.review(requestId, host, actor, target, resolved, () -> {
            if (target != null) {
                pendingJournal.release(requestId, host, actor);
            }
        });
    }

    /**
     * Returns the decoded value of the first parameter whose decoded name matches. For
     * "/x?revision=7&preview=1", the name preview gives "1". An absent name or a bare name without
     * '=' gives "".
     */
    private static String queryValue(String uri, String name) throws Exception {
        String query = new URI(uri).getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (URLDecoder.decode(parts[0], "UTF-8").equals(name)) {
                return URLDecoder.decode(parts.length == 2 ? parts[1] : "", "UTF-8");
            }
        }
        return "";
    }

    // 写入登记（先于网络）：预览不登记；其它写登记 requestId 与期望版本。
    // 版本无法核对或待核对存储不可用时拒绝发送。
    private MutationAttempt beforeWrite(final String uri, final String method, final byte[] body) throws Exception {
        // GET never changes state here, so it is never registered.
        if (method.equals("GET")) return null;
        String path = new URI(uri).getPath();
        String kind;
        String action;
        String projectId = "";
        int expectedVersion = 0;
        String requestId = "";
        JSONObject command = null;
        // Only 32-digit hex project ids match; any other path under /api/projects reaches the
        // final else and is sent unregistered.
        java.util.regex.Matcher project = java.util.regex.Pattern
            .compile("^/api/projects/([a-f0-9]{32})/(command|files|import)$").matcher(path);
        if (project.matches()) {
            kind = "project";
            projectId = project.group(1);
            if ("command".equals(project.group(2))) {
                // A null body parses as an empty string, which JSONObject rejects; bytes turns
                // that into a LocalWriteRefusal.
                command = new JSONObject(new String(body == null ? new byte[0] : body, StandardCharsets.UTF_8));
                action = command.getString("action");
                if ("allocation.preview".equals(action)) return null;
                // A missing or non-integer revision throws here, refusing the send.
                expectedVersion = command.getInt("revision");
                requestId = command.optString("requestId");
            } else if ("import".equals(project.group(2)) && "1".equals(queryValue(uri, "preview"))) {
                return null;
            } else {
                action = "file.upload";
                // Uploads carry the revision in the query; if it is missing, parseInt("") throws
                // and the send is refused.
                expectedVersion = Integer.parseInt(queryValue(uri, "revision"));
            }
        } else if (path.equals("/api/admin")) {
            kind = "account";
            command = new JSONObject(new String(body == null ? new byte[0] : body, StandardCharsets.UTF_8));
            action = command.optString("action");
            // Unlisted admin actions go out without a journal entry; listed ones keep
            // expectedVersion 0.
            if (!java.util.Arrays.asList("user.create", "user.name", "user.reset", "user.active",
                "user.delete", "user.transfer.request", "user.transfer.cancel",
                "user.transfer.accept", "user.transfer.decline").contains(action)) return null;
            if (action.equals("user.create")) {
                // A malformed username or target id is refused before anything is registered or
                // sent.
                if (!BusinessAccountPolicy.validUsername(command.optString("username"))) {
                    throw new Exception("登录名格式无效，尚未发送。");
                }
            } else if (!command.optString("id").matches("[a-f0-9]{32}")) {
                throw new Exception("目标账号无法核对，尚未发送。");
            }
        } else if (path.equals("/api/password")) {
            kind = "password";
            action = "credential.password";
            // -1 marks a password change as unversioned; the check below exempts only this kind.
            expectedVersion = -1;
        } else if (path.equals("/api/authorization/command")) {
            kind = "authorization";
            command = new JSONObject(new String(body == null ? new byte[0] : body, StandardCharsets.UTF_8));
            action = command.getString("action");
            // For example, "roles.preview" returns null and is sent unregistered.
            if (action.endsWith(".preview")) return null;
            expectedVersion = command.getInt("expectedVersion");
        } else {
            return null;
        }
        // A negative revision from a project or authorization body, such as -1, is refused;
        // account actions pass with 0.
        if (expectedVersion < 0 && !kind.equals("password")) throw new Exception("操作版本无法核对，尚未发送。");
        // Only project commands can supply a requestId; otherwise a random 32-digit hex id is made
        // locally for the journal.
        if (requestId.isEmpty()) requestId = UUID.randomUUID().toString().replace("-", "");
        if (pendingJournal == null) {
            throw new Exception("本机待核对存储不可用，尚未发送；读取业务仍可用。");
        }
        MutationAttempt attempt = new MutationAttempt();
        attempt.kind = kind;
        attempt.action = action;
        attempt.revision = expectedVersion;
        if (kind.equals("account") && action.equals("user.name")) {
            attempt.targetId = command.getString("id");
            // confirms later requires the reply's user name to equal this trimmed value exactly.
            attempt.targetName = command.getString("name").trim();
        }
        if (kind.equals("account") && action.equals("user.create")) {
            attempt.targetUsername = command.getString("username");
        }
        // The entry is begun only after every local check has passed. From here on, the record
        // stays pending unless bytes later finishes it.
        attempt.entry = pendingJournal.begin(new PendingWriteJournal.Entry(
            journalHost(), journalActor(), projectId, action,
            requestId, System.currentTimeMillis()
        ));
        return attempt;
    }

    /**
     * Any parse error or missing field yields false, which leaves the record pending.
     */
    private boolean confirms(MutationAttempt attempt, byte[] body) {
        try {
            JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (attempt.kind.equals("account")) {
                if (attempt.action.equals("user.name")) {
                    JSONObject user = payload.optJSONObject("user");
                    return Boolean.TRUE.equals(payload.opt("ok"))
                        && user != null
                        && attempt.targetId.equals(user.optString("id"))
                        && attempt.targetName.equals(user.optString("name"));
                }
                if (attempt.action.equals("user.create")) {
                    JSONObject user = payload.optJSONObject("user");
                    return user != null && BusinessAccountPolicy.acknowledges(
                        attempt.targetUsername, user.optString("username"), user.optString("id"),
                        payload.optString("temporaryPassword")
                    );
                }
                // Other account actions need ok true, and user.reset also needs a 32-digit hex
                // temporaryPassword.
                return Boolean.TRUE.equals(payload.opt("ok"))
                    && (!attempt.action.equals("user.reset")
                        || payload.optString("temporaryPassword").matches("[a-f0-9]{32}"));
            }
            if (attempt.kind.equals("project")) {
                return ThreeModuleMutation.acknowledgement(payload, attempt.revision);
            }
            if (attempt.kind.equals("authorization")) {
                // mapping.* and roles.* actions report version; other authorization actions report
                // authorizationVersion. Either must be an integer exactly one above the sent
                // revision, so expectedVersion 4 needs 5; a string or decimal value fails.
                Object version = payload.opt(attempt.action.startsWith("mapping.") || attempt.action.startsWith("roles.")
                    ? "version" : "authorizationVersion");
                return (version instanceof Integer || version instanceof Long)
                    && ((Number) version).longValue() == attempt.revision + 1L;
            }
            // Password changes only need ok true.
            return Boolean.TRUE.equals(payload.opt("ok"));
        } catch (Exception exception) {
            return false;
        }
    }

    // 手机端单次读取响应体的上限（32 MB）。
    private static final int SINGLE_READ_LIMIT = 32 * 1024 * 1024;

    // 导出入口：只读 GET，并校验 X-Content-SHA256 与响应长度。
    byte[] bytesExport(String uriValue, RequestCancellation cancellation) throws Exception {
        // Being a GET, it creates no journal entry; the caller's cancellation can abort it.
        return bytes(uriValue, "GET", null, "application/json", true, cancellation);
    }

    /**
     * These convenience overloads use no export check and no cancellation; this one also uses a
     * JSON content type.
     */
    byte[] bytes(final String uriValue, final String method, final byte[] requestBody) throws Exception {
        return bytes(uriValue, method, requestBody, "application/json");
    }

    byte[] bytes(final String uriValue, final String method, final byte[] requestBody, final String contentType) throws Exception {
        return bytes(uriValue, method, requestBody, contentType, false, null);
    }

    // 只信任在有效期内、SHA-256 指纹等于钉扎值的服务器叶证书，不回退系统 CA。
    static javax.net.ssl.X509TrustManager pinnedTrust(final String certificateSha256) {
        return new javax.net.ssl.X509TrustManager() {
            @Override public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException { throw new java.security.cert.CertificateException("Not a TLS server"); }

            // Only chain[0] is examined; the rest of the chain does not affect the decision.
            @Override public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
                try {
                    if (chain == null || chain.length == 0) throw new java.security.cert.CertificateException("Missing certificate");
                    chain[0].checkValidity();
                    if (!certificateSha256.equals(hash(chain[0].getEncoded()))) {
                        throw new java.security.cert.CertificateException("Certificate pin mismatch");
                    }
                } catch (java.security.cert.CertificateException exception) { throw exception; }
                catch (Exception exception) { throw new java.security.cert.CertificateException("Certificate rejected"); }
            }

            // Empty, so no accepted CA is advertised.
            @Override public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        };
    }

    static SSLContext pinnedContext(String certificateSha256) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // Trust comes solely from the pinned manager; with no key managers, no client certificate
        // is offered.
        context.init(null, new javax.net.ssl.TrustManager[]{ pinnedTrust(certificateSha256) }, new SecureRandom());
        return context;
    }

    /**
     * Wraps the exchange with journal bookkeeping and diagnostics. After a 2xx reply, a registered
     * write must pass confirms; otherwise an ApiFailure with status 0 and outcomeUnknown true is
     * thrown and the record stays. On any failure, including that one, the record is finished only
     * if ThreeModuleMutation.explicitRejection accepts the action and failure.
     */
    byte[] bytes(final String uriValue, final String method, final byte[] providedBody, final String contentType, boolean verifiedExport, RequestCancellation cancellation) throws Exception {
        LoadDiagnostics.Request diagnostic = LoadDiagnostics.requestStarted(uriValue, method);
        MutationAttempt attempt = null;
        try {
            try {
                attempt = beforeWrite(uriValue, method, providedBody);
            } catch (Exception preparation) {
                // Any preparation error means nothing was sent; a null message gets a generic
                // refusal text.
                throw new LocalWriteRefusal(preparation.getMessage() == null
                    ? "本机提交保护未通过，尚未发送。" : preparation.getMessage());
            }
            byte[] result = bytesMeasuredCore(
                uriValue, method, providedBody, contentType, verifiedExport, cancellation, diagnostic);
            if (attempt != null) {
                // 只有可核验的保存确认才解除待核对标记。
                if (!confirms(attempt, result)) {
                    throw new ApiFailure(0, "主机响应缺少可核验的保存确认；待核对标记已保留，未再次发送。", true);
                }
                // Errors from finish are swallowed, so the confirmed result is still returned.
                try { pendingJournal.finish(attempt.entry); } catch (Exception ignored) { }
            }
            LoadDiagnostics.requestSucceeded(diagnostic);
            return result;
        } catch (Exception failure) {
            if (attempt != null && ThreeModuleMutation.explicitRejection(attempt.action, failure)) {
                try { pendingJournal.finish(attempt.entry); } catch (Exception ignored) { }
            }
            throw failure;
        } finally {
            // Runs after success, refusal and failure alike.
            LoadDiagnostics.requestFinished(diagnostic);
        }
    }

    byte[] bytesMeasuredCore(
        final String uriValue,
        final String method,
        final byte[] providedBody,
        final String contentType,
        boolean verifiedExport,
        RequestCancellation cancellation,
        LoadDiagnostics.Request diagnostic
    ) throws Exception {
        // This early check means a cancelled job opens no connection.
        if (cancellation != null) cancellation.check();
        if (profile == null) throw new Exception("安装包缺少主机连接资料。");
        // Only /api/ and /device/ paths are appended to the pinned origin.
        if (!uriValue.startsWith("/api/") && !uriValue.startsWith("/device/")) throw new Exception("无效请求路径。");
        byte[] body = providedBody == null ? new byte[0] : providedBody;
        String certificateSha256 = profile.getString("certificateSha256");
        if (ctx == null || !certificateSha256.equals(ctxPin)) {
            ctx = pinnedContext(certificateSha256);
            ctxPin = certificateSha256;
        }
        // 直连，不经系统或应用代理。
        HttpsURLConnection connection = (HttpsURLConnection) new URL(profile.getString("origin") + uriValue)
            .openConnection(java.net.Proxy.NO_PROXY);
        connection.setSSLSocketFactory(ctx.getSocketFactory());

        // Redirects are not followed, so a 3xx status ends in an ApiFailure below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        // The 55-second read timeout matches the overall deadline set below.
        connection.setReadTimeout(55_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (!csrf.isEmpty()) connection.setRequestProperty("X-CSRF-Token", csrf);
        // Only device profiles get signed headers; the nonce is fresh per request and the signed
        // path is uriValue including any query.
        if (profile.has("id")) {
            byte[] nonceBytes = new byte[16];
            new SecureRandom().nextBytes(nonceBytes);
            String timestamp = Long.toString(System.currentTimeMillis());
            String nonce = hex(nonceBytes);
            connection.setRequestProperty("X-Engineering-Device", profile.getString("id"));
            connection.setRequestProperty("X-Engineering-Time", timestamp);
            connection.setRequestProperty("X-Engineering-Nonce", nonce);
            connection.setRequestProperty("X-Engineering-Content-SHA256", hash(body));
            connection.setRequestProperty("X-Engineering-Signature", sign(profile, timestamp, nonce, method, uriValue, body));
        }
        // Bound before sending so cancel() can disconnect mid-transfer; bind throws if the request
        // was already cancelled.
        if (cancellation != null) cancellation.bind(connection);
        try {
            // 发送请求与读取响应共用同一截止时间；超时即断开连接。
            try (RequestDeadline deadline = new RequestDeadline(
                55_000, connection::disconnect
            )) {
                deadline.check();
                if (!method.equals("GET")) {
                    // Writes also carry Origin set to the profile origin.
                    connection.setRequestProperty("Origin", profile.getString("origin"));
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends Content-Length equal to the body length, which
                    // is 0 for a null body.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (java.io.OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                }
                int statusCode = connection.getResponseCode();
                if (diagnostic != null) {
                    LoadDiagnostics.response(diagnostic, statusCode, connection.getHeaderField("Server-Timing"));
                }
                byte[] bytes;
                // Error statuses are read from the error stream, so the JSON error reaches
                // ApiFailure.fromResponse; a null stream gives an empty body.
                try (InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    bytes = read(stream, SINGLE_READ_LIMIT, deadline);
                }
                deadline.check();
                if (statusCode < 200 || statusCode >= 300) throw ApiFailure.fromResponse(statusCode, bytes);
                // A cancel that arrived during the read is still honoured, and the body is
                // discarded.
                if (cancellation != null) cancellation.check();
                if (verifiedExport) {
                    // 导出校验：响应头声明的哈希与长度必须与实收字节一致，否则不保存。
                    String expectedHash = connection.getHeaderField("X-Content-SHA256");
                    // Content-Length is -1 when the header is absent, which fails the check, so an
                    // export without a declared length is refused.
                    long expectedSize = connection.getContentLengthLong();
                    if (expectedHash == null || !expectedHash.matches("[a-fA-F0-9]{64}")
                        || !hash(bytes).equalsIgnoreCase(expectedHash)
                        || expectedSize < 0 || expectedSize != bytes.length) {
                        throw new Exception("导出文件大小或哈希不符，未保存。");
                    }
                }
                String setCookie = connection.getHeaderField("Set-Cookie");
                // Keeps only a session cookie that starts the header, trimmed to name=value;
                // otherwise the previous cookie is kept.
                if (setCookie != null && setCookie.startsWith("engineering_session=")) cookie = setCookie.split(";", 2)[0];
                return bytes;
            }
        } catch (SSLException exception) {
            throw new Exception("HTTPS 验证失败，请核对主机证书和手机时间。");
        } catch (IOException exception) {
            throw new Exception("连接中断，请检查私人网络和主机。写入可能已送达，"
                + "请刷新记录后再决定是否重试。");
        } finally {
            // Runs on every path, so a finished connection is not left bound.
            if (cancellation != null) cancellation.unbind(connection);
        }
    }

    Object call(String uriValue, JSONObject body) throws Exception {
        // Sends GET when body is null and a JSON POST otherwise; the reply may parse to an object,
        // an array or a primitive.
        byte[] response = bytes(uriValue, body == null ? "GET" : "POST", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
        Object result = new JSONTokener(new String(response, StandardCharsets.UTF_8)).nextValue();
        // A login or me reply without a 32-digit hex user id throws even though the request
        // succeeded, and the previous identity is kept.
        if ((uriValue.equals("/api/login") || uriValue.equals("/api/me")) && result instanceof JSONObject) {
            JSONObject userPayload = ((JSONObject) result).optJSONObject("user");
            // 业务身份只取自服务端返回的账号 id；无法核对时拒绝。
            if (userPayload == null || !userPayload.optString("id").matches("[a-f0-9]{32}")) {
                throw new Exception("业务账号身份响应无法核对。");
            }
            businessIdentity = userPayload.optString("id");
        }
        // 退出：仅清除业务身份，不改动 Cookie 与 CSRF。
        if (uriValue.equals("/api/logout")) businessIdentity = "";
        return result;
    }

    // 读取整个流；超过 limit 字节即失败。
    static byte[] read(InputStream stream, int limit) throws Exception {
        // A null stream reads as empty. The size is checked before appending, so exactly limit
        // bytes pass and one more fails.
        if (stream == null) return new byte[0];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16_384];
        int size;
        while ((size = stream.read(chunk)) != -1) {
            if (buffer.size() + size > limit) throw new Exception("手机端单次读取上限为 32 MB，请使用电脑端处理较大原件。");
            buffer.write(chunk, 0, size);
        }
        return buffer.toByteArray();
    }

    // 同上，每次读取后检查截止时间。
    static byte[] read(
        InputStream stream, int limit, RequestDeadline deadline
    ) throws Exception {
        // A missing stream, as for an error reply with no body, still checks the deadline before
        // returning empty.
        if (stream == null) {
            deadline.check();
            return new byte[0];
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16_384];
        int size;
        while ((size = stream.read(chunk)) != -1) {
            // Checked after every chunk, so a slow trickle of data cannot outlast the deadline.
            deadline.check();
            if (buffer.size() + size > limit) throw new Exception("手机端单次读取上限为 32 MB，请使用电脑端处理较大原件。");
            buffer.write(chunk, 0, size);
        }
        deadline.check();
        return buffer.toByteArray();
    }
}
