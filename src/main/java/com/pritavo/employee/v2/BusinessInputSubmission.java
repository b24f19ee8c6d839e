/*
 * Holds one business input through a single guarded host write and what follows it. The caller
 * calls begin() to move the shared ThreeModuleMutation state to SENDING, and perform() then claims
 * that send once under the object monitor. perform() sends the snapshot text, checks the
 * acknowledgement and refreshes the list afterwards. A host rejection or an expired session frees
 * the pending-review entry and leaves the text editable. Any other failure leaves the record
 * waiting for the owner to check it, and close() and the owner-review methods read that state and
 * end it.
 */
package com.pritavo.employee.v2;

/**
 * Holds one business input and tracks its submission until the host confirms it
 * or the owner reviews an unconfirmed outcome.
 */
final class BusinessInputSubmission {
    /**
     * send performs the write, acknowledges decides whether the response confirms the given
     * revision, and refresh reloads after a confirmed save; by default the acknowledgement check
     * is delegated to ThreeModuleMutation.
     */
    interface Port {
        Object send(String text) throws Exception;

        default boolean acknowledges(Object response, int previousRevision) {
            return ThreeModuleMutation.acknowledgement(response, previousRevision);
        }

        void refresh() throws Exception;
    }

    enum Choice { SAVE, DISCARD, CANCEL }
    enum Close { SAVE, DISCARD, STAY, CHECK, SAVED }

    private final ThreeModuleMutation state = new ThreeModuleMutation();
    private String input = "";
    private String note = "";
    private boolean inFlight;
    private boolean claimed;
    private boolean ownerResolved;

    /**
     * Rejects sensitive input outright; the flag is not stored, so an instance can only exist for
     * non-credential input.
     */
    BusinessInputSubmission(boolean sensitive) {
        if (sensitive) {
            throw new IllegalArgumentException("凭据输入不能进入业务填写缓存。");
        }
    }
    synchronized String text() { return input; }
    synchronized String message() { return note; }
    synchronized ThreeModuleMutation.State state() { return state.state(); }
    synchronized boolean inFlight() { return inFlight; }
    synchronized boolean needsAuthentication() {
        return state.needsAuthentication();
    }
    synchronized String requestId() { return state.requestId(); }
    /**
     * Once the owner confirms completion, ownerResolved stays set, so this instance never accepts
     * edits or sends again.
     */
    synchronized boolean mayEdit() { return !inFlight && state.maySend() && !ownerResolved; }
    /**
     * Uses the same gate as editing, so nothing is sent while a send is running or after the owner
     * has resolved the outcome.
     */
    synchronized boolean maySend() { return mayEdit(); }
    synchronized void edit(String value) {
        if (!mayEdit()) {
            throw new IllegalStateException("先核对上一笔结果，不修改或重复提交。");
        }
        // Null is stored as empty, which close() then treats as nothing to save.
        input = value == null ? "" : value;
    }

    /**
     * Only arms the send: it advances the state and clears claimed so the next perform call may
     * claim it. inFlight is set later, in perform.
     */
    synchronized boolean begin() {
        if (!maySend()) return false;
        state.begin();
        claimed = false;
        note = "正在等待主机确认，请勿重复提交或关闭。";
        return true;
    }

    /**
     * Host calls run outside the monitor so getters and close() are not blocked. revision is
     * passed to acknowledges, and action to state.failed.
     */
    void perform(Port port, int revision, String action) {
        String submitted;
        synchronized (this) {
            // The edit fence and this claim share the object monitor, so a stale worker or accidental repeat cannot contact the host.
            if (state() != ThreeModuleMutation.State.SENDING || claimed) return;
            claimed = true;
            inFlight = true;
            // The text is snapshotted under the lock, so the text sent is exactly the fenced value
            // even if edit rules change later.
            submitted = input;
        }
        try {
            try {
                // A response that does not acknowledge this request is treated as a failure and
                // takes the unconfirmed path.
                if (!port.acknowledges(port.send(submitted), revision)) {
                    throw new Exception("主机响应缺少可核验的保存确认。");
                }
                synchronized (this) {
                    state.acknowledged();
                    note = "主机已确认保存；本次不会再发送。";
                }
            } catch (Exception writeFailure) {
                boolean reusableNotSent;
                synchronized (this) {
                    state.failed(action, writeFailure);
                    reusableNotSent = state() == ThreeModuleMutation.State.REJECTED
                            || state() == ThreeModuleMutation.State.SESSION_EXPIRED;
                    note = (reusableNotSent
                            ? "本次明确未发送或主机明确拒绝，填写内容已保留，可修改后提交："
                            : "结果未确认，操作可能已送达；填写和待核对状态保留，禁止重复提交：")
                            + safeMessage(writeFailure);
                }
                // The pending-review entry is dropped only for an explicit rejection or an expired
                // session. Otherwise it stays for the owner to review.
                if (reusableNotSent) {
                    PendingReviewRegistry.discard(requestId());
                }
                return;
            }
            // Refresh runs only after an acknowledgement. If it fails, the acknowledged save
            // stands, readbackFailed is recorded and the review entry is kept.
            try {
                port.refresh();
                synchronized (this) {
                    state.readback(true);
                    note = "主机已确认保存，列表已刷新。";
                }
                PendingReviewRegistry.discard(requestId());
            } catch (Exception refreshFailure) {
                synchronized (this) {
                    state.readbackFailed(refreshFailure);
                    note = "主机已确认保存，随后刷新未完成："
                            + safeMessage(refreshFailure) + "。请核对原记录，不要重复提交。";
                }
            }
        } finally {
            synchronized (this) {
                // If the outcome never moved the state out of SENDING, for example when an Error
                // escapes past the catch, the state is forced to failure. inFlight is cleared on
                // every path.
                if (state() == ThreeModuleMutation.State.SENDING) {
                    state.failure(false);
                    note = "本次处理已结束但未获主机确认；填写和待核对状态保留，请核对原记录，不要重复提交。";
                }
                inFlight = false;
            }
        }
    }

    /**
     * The checks run in order: busy or CANCEL gives STAY, resolved or REFRESHED gives SAVED, a
     * required check gives CHECK, and empty input gives DISCARD whatever the choice. Example: idle
     * with no check required, input "abc" and choice DISCARD gives DISCARD.
     */
    synchronized Close close(Choice choice) {
        if (inFlight || state() == ThreeModuleMutation.State.SENDING || choice == Choice.CANCEL) {
            return Close.STAY;
        }
        if (ownerResolved || state() == ThreeModuleMutation.State.REFRESHED) {
            return Close.SAVED;
        }
        if (state.mustCheck()) {
            return Close.CHECK;
        }
        if (input.isEmpty()) return Close.DISCARD;
        return choice == Choice.SAVE ? Close.SAVE : Close.DISCARD;
    }

    /**
     * Returns false while a send is in flight or when no check is required. confirmed=true sets
     * ownerResolved for good, while false leaves it unset so editing depends on the state alone.
     */
    synchronized boolean ownerConfirmed(boolean confirmed) {
        if (inFlight || !state.mustCheck()) return false;
        state.confirmedByUser(confirmed);
        ownerResolved = confirmed;
        note = confirmed
                ? "已按本人核对结束待核对状态；没有再次提交。"
                : "已按本人确认记录未执行；未自动重试，请核对填写后主动提交。";
        return true;
    }

    /**
     * Auth state is updated before the check. A denial is accepted only in UNKNOWN. If release
     * throws, the exception propagates and ownerConfirmed is never reached.
     */
    synchronized boolean reviewedByOwner(boolean confirmed,
            PendingReviewRegistry.Release release) throws Exception {
        if (inFlight) return false;
        state.afterAuthenticatedEntry();
        if (!state.mustCheck() || !confirmed && state.state() != ThreeModuleMutation.State.UNKNOWN) {
            return false;
        }
        release.run();
        return ownerConfirmed(confirmed);
    }

    /**
     * Skipped while in flight so the worker's state transitions are not disturbed.
     */
    synchronized void authenticatedAgain() {
        if (!inFlight) state.afterAuthenticatedEntry();
    }

    /**
     * Falls back to fixed text when the exception has no message.
     */
    static String safeMessage(Exception error) {
        return error.getMessage() == null ? "主机未说明结果" : error.getMessage();
    }

    static boolean knownRejection(String endpoint, Exception error) {
        return ThreeModuleMutation.explicitRejection(endpoint, error);
    }
}
