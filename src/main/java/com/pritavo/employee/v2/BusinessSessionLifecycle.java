package com.pritavo.employee.v2;

final class BusinessSessionLifecycle {
    interface ClearSaved {
        void run() throws Exception;
    }

    /** Clears local state before wiping a secret; only cleanup errors are deliberately boolean. */
    static boolean finish(boolean clearSaved, ClearSaved localClear, Runnable wipeSecret) {
        // The result is true when no clearing is requested. A failed clear returns false, and
        // wipeSecret still runs in finally.
        boolean localCleared = !clearSaved;
        try {
            if (clearSaved) {
                localClear.run();
                localCleared = true;
            }
            return localCleared;
        } catch (Exception failure) {
            return false;
        } finally {
            wipeSecret.run();
        }
    }
}
