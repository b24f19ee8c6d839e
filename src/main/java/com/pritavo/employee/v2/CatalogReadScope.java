/*
 * Records the transport, origin, owner token, session and user a catalog read began under, so
 * callers can test whether they still hold. requireTarget separately checks a log's project and
 * record ids against the current ones. The constructor requires a transport and non-empty origin,
 * session and user, and a missing owner token becomes empty.
 */
package com.pritavo.employee.v2;

final class CatalogReadScope {
    private final Object transport;
    private final String origin;
    private final String ownerToken;
    private final String session;
    private final String user;

    CatalogReadScope(Object transport, String origin, String ownerToken,
                     String session, String user) {
        if (transport == null || empty(origin) || empty(session) || empty(user)) {
            throw new IllegalArgumentException("请先登录原业务账号。");
        }
        this.transport = transport;
        this.origin = origin;
        this.ownerToken = ownerToken == null ? "" : ownerToken;
        this.session = session;
        this.user = user;
    }

    boolean matches(Object currentTransport, String currentOrigin,
                    String currentOwnerToken, String currentSession,
                    String currentUser) {
        // The transport is compared by identity, so an equal but new instance fails the match. A
        // null current token matches a stored empty one.
        return transport == currentTransport
                && origin.equals(currentOrigin)
                && ownerToken.equals(currentOwnerToken == null ? "" : currentOwnerToken)
                && session.equals(currentSession)
                && user.equals(currentUser);
    }

    static void requireTarget(String projectId, String currentProjectId,
            String recordId, String currentRecordId) {
        // An empty or null stored id fails even when the current id is also empty.
        if (empty(projectId) || empty(recordId)
                || !projectId.equals(currentProjectId)
                || !recordId.equals(currentRecordId)) {
            throw new IllegalArgumentException("日志来源项目或记录不匹配，请重新读取目录。");
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
