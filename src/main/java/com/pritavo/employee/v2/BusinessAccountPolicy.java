/*
 * Pure checks used by account management: username format, validation of a create reply, origin
 * ownership and the admin requirement.
 */
package com.pritavo.employee.v2;

final class BusinessAccountPolicy {
    static boolean validUsername(String username) {
        return username != null && username.matches("[a-z0-9._-]{3,64}");
    }

    static boolean acknowledges(String requestedUsername, String responseUsername,
                                String userId, String temporaryPassword) {
        // The id must be 32 lowercase hex characters, and the password either 24 letters, digits,
        // underscores or hyphens, or 32 lowercase hex characters.
        return validUsername(requestedUsername)
                && requestedUsername.equals(responseUsername)
                && userId != null && userId.matches("[a-f0-9]{32}")
                && temporaryPassword != null
                && temporaryPassword.matches("(?:[A-Za-z0-9_-]{24}|[a-f0-9]{32})");
    }

    static boolean owns(String currentOrigin, String ownerOrigin,
                        String requestOrigin) {
        // A null or empty owner origin falls back to the current origin, and the request origin
        // must be non-empty and equal to the chosen one.
        return requestOrigin != null && !requestOrigin.isEmpty()
                && requestOrigin.equals(ownerOrigin == null || ownerOrigin.isEmpty()
                ? currentOrigin : ownerOrigin);
    }

    static boolean mayManage(boolean signedIn, boolean signedInIsAdmin) {
        return signedIn && signedInIsAdmin;
    }
}
