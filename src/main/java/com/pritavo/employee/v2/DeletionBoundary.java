/*
 * Snapshots the transport, origin, owner token, session, user, project id and revision shown with
 * a deletion confirmation. matches requires all of them, including the revision, to be unchanged.
 * matchesIdentity checks the same fields without the revision. Construction fails unless the
 * identity fields are present and the revision is an Integer or Long within int range.
 */
package com.pritavo.employee.v2;

/**
 * Ties a project deletion to the transport, login and project revision under
 * which the confirmation was shown.
 */
final class DeletionBoundary {
    private final Object transport;
    private final String origin;
    private final String ownerToken;
    private final String session;
    private final String user;
    private final String projectId;
    final int revision;

    DeletionBoundary(Object transport, String origin, String ownerToken, String session, String user,
            String projectId, Object revision) {
        if (transport == null || empty(origin) || empty(session) || empty(user) || empty(projectId)) {
            throw new IllegalArgumentException("请先登录并重新读取原项目。");
        }
        // Because && binds tighter than ||, a value that is neither Integer nor Long
        // short-circuits before any cast. Long 5 is accepted, while Integer -1, Long 2147483648
        // and any Short or Double are rejected.
        if (!(revision instanceof Integer) && !(revision instanceof Long)
                || ((Number) revision).longValue() < 0L
                || ((Number) revision).longValue() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("项目版本无法核对，请刷新后重新打开。");
        }
        this.transport = transport;
        this.origin = origin;
        this.ownerToken = ownerToken == null ? "" : ownerToken;
        this.session = session;
        this.user = user;
        this.projectId = projectId;
        // The range check above makes this narrowing lossless.
        this.revision = ((Number) revision).intValue();
    }

    boolean matches(Object currentTransport, String currentOrigin, String currentOwnerToken,
            String currentSession, String currentUser, String currentProjectId, Object currentRevision) {
        // The comparison is done as long, so Long 7 matches a stored 7, while other Number types
        // never match.
        return matchesIdentity(currentTransport, currentOrigin, currentOwnerToken,
                currentSession, currentUser, currentProjectId)
                && (currentRevision instanceof Integer || currentRevision instanceof Long)
                && ((Number) currentRevision).longValue() == revision;
    }

    /** Compares everything except the revision. */
    boolean matchesIdentity(Object currentTransport, String currentOrigin, String currentOwnerToken,
            String currentSession, String currentUser, String currentProjectId) {
        // The transport is compared by identity, and a null current owner token counts as empty.
        return transport == currentTransport && origin.equals(currentOrigin)
                && ownerToken.equals(currentOwnerToken == null ? "" : currentOwnerToken)
                && session.equals(currentSession) && user.equals(currentUser)
                && projectId.equals(currentProjectId);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
