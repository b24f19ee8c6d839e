/*
 * Exercises PendingWriteJournal in a fresh temporary folder. begin stores a marker for a host,
 * actor, project and action scope with a request id, finish removes a matching marker, and list
 * returns the markers of one host and actor. The tests show that a scope holds one open marker at
 * a time, that finish must match the scope as well as the id, and that 1000 stored markers refuse
 * another until one is finished.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PendingWriteJournalTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * All entries share host, actor and project, so only the action and request id separate their
     * scopes.
     */
    private static final String HOST = "a".repeat(64), ACTOR = "b".repeat(64), PROJECT = "c".repeat(32);

    private static PendingWriteJournal.Entry entry(String action, String requestId) {
        return new PendingWriteJournal.Entry(HOST, ACTOR, PROJECT, action, requestId, 1L);
    }

    @Test
    public void oneMarkerPerScopeUntilTheFirstIsFinished() throws Exception {
        PendingWriteJournal journal = new PendingWriteJournal(folder.newFolder("journal").getCanonicalFile());
        // The entry that begin returns is the one later handed to finish.
        PendingWriteJournal.Entry first = journal.begin(entry("diary.save", "1".repeat(32)));
        try {
            journal.begin(entry("diary.save", "2".repeat(32)));
            fail("second marker in the same scope");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("此类操作已有待核对结果"));
        }
        // Another action is another scope.
        journal.begin(entry("task.create", "3".repeat(32)));
        assertEquals(2, journal.list(HOST, ACTOR).size());
        // Markers are listed per actor, so a different actor sees none.
        assertEquals(0, journal.list(HOST, "d".repeat(64)).size());

        assertTrue(journal.finish(first));
        // Once the first marker is finished the same scope accepts a new id, giving two markers
        // again: the new diary one and the task one.
        journal.begin(entry("diary.save", "2".repeat(32)));
        assertEquals(2, journal.list(HOST, ACTOR).size());
    }

    @Test
    public void finishWithTheSameIdInAnotherScopeFailsAndKeepsTheMarker() throws Exception {
        PendingWriteJournal journal = new PendingWriteJournal(folder.newFolder("journal").getCanonicalFile());
        journal.begin(entry("diary.save", "1".repeat(32)));
        try {
            // The request id matches but the action does not, so finish throws and the diary
            // marker remains.
            journal.finish(entry("task.create", "1".repeat(32)));
            fail("finished a marker of another scope");
        } catch (Exception expected) { }
        assertEquals(1, journal.list(HOST, ACTOR).size());
    }

    @Test
    public void aFullJournalRefusesANewMarkerAndStillClears() throws Exception {
        PendingWriteJournal journal = new PendingWriteJournal(folder.newFolder("journal").getCanonicalFile());
        // Each marker gets its own action so the one-per-scope rule never fires. The %032x format
        // pads i to 32 hex digits, so 255 becomes thirty zeros followed by ff.
        for (int i = 0; i < 1000; i++) journal.begin(entry("task.n" + i, String.format("%032x", i)));
        try {
            journal.begin(entry("diary.save", "f".repeat(32)));
            fail("a 1001st marker");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("本机待核对记录无法安全读取或保存"));
        }
        assertEquals(1000, journal.list(HOST, ACTOR).size());
        // Finishing one marker frees space, so the refused diary marker can now begin.
        assertTrue(journal.finish(entry("task.n0", String.format("%032x", 0))));
        journal.begin(entry("diary.save", "f".repeat(32)));
    }
}
