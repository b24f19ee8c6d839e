/*
 * Keeps a process-wide map from request id to the live binding of a write (host, actor, project
 * and action hashes plus a reviewer callback), so that a pending write can be checked against its
 * journal entry. bind registers a write, and review either clears a journal-only marker or hands
 * the decision to the bound reviewer. Every method is static synchronized, so all access to the
 * shared map goes through the class lock.
 */
package com.pritavo.employee.v2;

import java.util.HashMap;
import java.util.Map;

/** The authoritative in-memory owner of any one live or undetermined write page. */
final class PendingReviewRegistry {
    interface Release { void run() throws Exception; }
    interface Reviewer { boolean review(boolean personallyConfirmed, Release release) throws Exception; }
    static final class Binding {
        final String id, host, actor, project, action;
        final Reviewer reviewer;
        Binding(String id, String host, String actor, String project, String action, Reviewer reviewer) {
            this.id = id; this.host = host; this.actor = actor; this.project = project; this.action = action; this.reviewer = reviewer;
        }
    }
    private static final Map<String, Binding> records = new HashMap<>();
    static synchronized void bind(String id, String host, String actor, String project, String action, Reviewer reviewer) throws Exception {
        // The id, host, actor and project must be in exact lowercase hex form; action is not
        // checked here. A null reviewer, a duplicate id or a map that already holds 1000 bindings
        // is also rejected.
        if (!id.matches("[a-f0-9]{32}") || !host.matches("[a-f0-9]{64}") || !actor.matches("[a-f0-9]{64}") || !project.matches("[a-f0-9]{32}") || reviewer == null || records.containsKey(id) || records.size() >= 1000)
            throw new Exception("本机操作编号无法绑定，尚未发送。");
        records.put(id, new Binding(id, host, actor, project, action, reviewer));
    }
    static synchronized boolean contains(String id) { return records.containsKey(id); }
    static synchronized void discard(String id) { records.remove(id); }
    static synchronized boolean review(String id, String host, String actor, PendingWriteJournal.Entry stored, boolean confirmed, Release unbind) throws Exception {
        // A supplied journal entry must carry the same id, host and actor before any state is
        // consulted.
        if (stored != null && (!id.equals(stored.requestId) || !host.equals(stored.host) || !actor.equals(stored.actor))) throw new Exception("原账号、服务或操作编号不匹配，未解除。");
        Binding live = records.get(id);
        // With no live binding, only the stored entry can be cleared, and only after personal
        // confirmation; false tells the caller that nothing in memory was resumed.
        if (live == null) {
            if (stored == null) throw new Exception("没有可核对的原操作记录。");
            if (!confirmed) throw new Exception("应用重开后不恢复原填写；核对结果后结束标记，不自动重发。");
            unbind.run();
            return false;
        }
        // Project and action are compared only when a journal entry was supplied.
        if (!live.host.equals(host) || !live.actor.equals(actor) || stored != null && (!live.project.equals(stored.project) || !live.action.equals(stored.action)))
            throw new Exception("原账号、服务或操作编号不匹配，未解除。");
        // The reviewer receives unbind and decides whether it runs; a false result or a thrown
        // exception leaves the binding in place.
        if (!live.reviewer.review(confirmed, unbind)) throw new Exception("该笔操作仍在处理或当前结果不允许此确认，待核对状态保留。");
        records.remove(id);
        return true;
    }
}
