package com.pritavo.employee.v2;

import java.util.ArrayDeque;

/**
 * Small in-memory record of the last host requests (path, method, status, time, Server-Timing).
 * Called from several worker threads; every method is synchronized and never throws.
 */
final class LoadDiagnostics {
    private static final int LIMIT = 30;
    private static final ArrayDeque<String> recent = new ArrayDeque<>();
    private static String version = "";

    private LoadDiagnostics() { }

    /** One request in flight. Fields are written under the class lock. */
    static final class Request {
        final String path, method; final long started = System.nanoTime();
        int status; String serverTiming; boolean succeeded;
        Request(String path, String method) { this.path = path; this.method = method; }
    }

    static Request requestStarted(String uri, String method) {
        // The query string is left out so that no token or search text is kept.
        String path = uri == null ? "" : uri.indexOf('?') < 0 ? uri : uri.substring(0, uri.indexOf('?'));
        return new Request(path.length() > 200 ? path.substring(0, 200) : path, method);
    }

    static synchronized void response(Request request, int status, String serverTiming) {
        if (request == null) return;
        request.status = status;
        request.serverTiming = serverTiming == null || serverTiming.length() <= 200 ? serverTiming : serverTiming.substring(0, 200);
    }

    static synchronized void requestSucceeded(Request request) {
        if (request != null) request.succeeded = true;
    }

    static synchronized void requestFinished(Request request) {
        if (request == null) return;
        long ms = (System.nanoTime() - request.started) / 1_000_000;
        recent.addLast(version + " " + request.method + " " + request.path + " " + request.status + (request.succeeded ? " ok " : " failed ") + ms + "ms"
                + (request.serverTiming == null ? "" : " " + request.serverTiming));
        while (recent.size() > LIMIT) recent.removeFirst();
    }

    /** Sign-out or session reset: the requests of the old session are forgotten. */
    static synchronized void clearContext() {
        recent.clear();
    }

    static synchronized void installedVersion(String versionName) {
        version = versionName == null ? "" : versionName;
    }
}
