/*
 * Stores one small binary marker per pending write as "<requestId>.pending" under a single
 * directory, so a write whose outcome is unknown blocks another write of the same scope until the
 * marker is cleared. Each operation runs inside locked and rereads the whole directory instead of
 * caching it. begin creates a marker, finish deletes one with a matching id and scope, list
 * filters by host and actor, and release deletes by id after checking host and actor. Any
 * malformed file, path mismatch or excess count fails the whole call.
 */
package com.pritavo.employee.v2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** A private write blocker: it stores scope and identity, never credentials or form content. */
final class PendingWriteJournal {
    static final class Entry {
        final String host, actor, project, action, requestId; final long at;
        Entry(String host, String actor, String project, String action, String requestId, long at) {
            this.host = host; this.actor = actor; this.project = project; this.action = action; this.requestId = requestId; this.at = at;
        }
    }
    private interface Work<T> { T run() throws Exception; }
    private static final int MAGIC = 0x45505731; // EPW1
    /**
     * MAXIMUM caps the number of markers and MAX_BYTES caps the size of each marker file.
     */
    private static final int MAXIMUM = 1000, MAX_BYTES = 2048;
    /**
     * Static so every instance in the process shares it; FileLock guards only against other
     * processes, and a second overlapping lock from the same JVM throws instead of waiting.
     */
    private static final Object gate = new Object();
    private final File root;

    PendingWriteJournal(File parent) throws Exception {
        root = parent.getAbsoluteFile();
        // The directory path must already be canonical (no symlink or ".." components), both
        // before and after it is created.
        if (!root.equals(root.getCanonicalFile())) throw failure();
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) throw failure();
        if (!root.equals(root.getCanonicalFile()) || !root.isDirectory()) throw failure();
    }

    private static Exception failure() { return new Exception("本机待核对记录无法安全读取或保存；尚未发送。读取业务仍可用，请保留记录，不要删文件解除限制。"); }
    /**
     * Accepts either 32 lowercase hex digits or the dashed 8-4-4-4-12 form.
     */
    static boolean validRequestId(String id) { return id != null && id.matches("(?:[a-f0-9]{32}|[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})"); }
    private static void valid(Entry entry) throws Exception {
        // An empty project is allowed. An action must start with a lowercase letter and be 2 to
        // 101 characters long.
        if (entry == null || !entry.host.matches("[a-f0-9]{64}") || !entry.actor.matches("[a-f0-9]{64}") || !entry.project.matches("(?:[a-f0-9]{32})?") || !entry.action.matches("[a-z][a-z0-9.-]{1,100}") || !validRequestId(entry.requestId) || entry.at < 0) throw failure();
    }
    private Path child(String name) throws Exception {
        File file = new File(root, name);
        // Comparing with the canonical form rejects a name that resolves elsewhere, such as
        // through a symlink.
        if (!root.equals(root.getCanonicalFile()) || !file.equals(file.getCanonicalFile())) throw failure();
        return file.toPath();
    }

    private <T> T locked(Work<T> work) throws Exception {
        synchronized (gate) {
            // The ".lock" file only carries the OS lock and holds no data.
            try (FileChannel channel = FileChannel.open(child(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                try (FileLock ignored = channel.lock()) { return work.run(); }
            }
        }
    }
    private List<Entry> readAll() throws Exception {
        File[] files = root.listFiles(); if (files == null) throw failure(); List<Entry> out = new ArrayList<>();
        for (File file : files) if (file.getName().endsWith(".pending")) {
            // Cutting the 8 characters of ".pending" leaves the id, which must be valid; the file
            // size must be between 8 and 2048 bytes.
            if (!validRequestId(file.getName().substring(0, file.getName().length() - 8)) || file.length() < 8 || file.length() > MAX_BYTES) throw failure();
            try (DataInputStream in = new DataInputStream(Files.newInputStream(child(file.getName()), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
                if (in.readInt() != MAGIC) throw failure();
                // Fields are read in the exact order begin writes them.
                Entry entry = new Entry(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readLong());
                // The stored id must match the file name, and in.read() returning anything but -1
                // means trailing bytes, which are rejected.
                valid(entry); if (!file.getName().equals(entry.requestId + ".pending") || in.read() != -1) throw failure(); out.add(entry);
                if (out.size() > MAXIMUM) throw failure();
            }
        }
        return out;
    }
    /**
     * requestId is not compared, so two different ids with the same host, actor, project and
     * action conflict.
     */
    private static boolean scope(Entry a, Entry b) { return a.host.equals(b.host) && a.actor.equals(b.actor) && a.project.equals(b.project) && a.action.equals(b.action); }

    Entry begin(Entry entry) throws Exception {
        valid(entry);
        return locked(() -> {
            List<Entry> all = readAll();
            // An existing marker of the same scope blocks the new write, whatever its id.
            for (Entry old : all) if (scope(old, entry)) throw new Exception("此类操作已有待核对结果，未再次发送。请从‘待核对操作’核对原记录；重开、刷新或重新登录不会自动解除。");
            // A marker past MAXIMUM would make every later read fail, so none could be cleared.
            if (all.size() >= MAXIMUM) throw failure();
            // New file only, never an overwrite, forced to disk before returning.
            try (FileChannel channel = FileChannel.open(child(entry.requestId + ".pending"), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                DataOutputStream out = new DataOutputStream(Channels.newOutputStream(channel));
                out.writeInt(MAGIC); out.writeUTF(entry.host); out.writeUTF(entry.actor); out.writeUTF(entry.project); out.writeUTF(entry.action); out.writeUTF(entry.requestId); out.writeLong(entry.at); out.flush(); channel.force(true);
            }
            return entry;
        });
    }
    /**
     * Returns false when no marker has the id. A marker with the id but a different scope throws
     * and is not deleted.
     */
    boolean finish(Entry entry) throws Exception {
        valid(entry); return locked(() -> {
            boolean removed = false;
            for (Entry old : readAll()) if (old.requestId.equals(entry.requestId)) { if (!scope(old, entry)) throw failure(); Files.delete(child(old.requestId + ".pending")); removed = true; }
            return removed;
        });
    }
    List<Entry> list(String host, String actor) throws Exception {
        return locked(() -> { List<Entry> out = new ArrayList<>(); for (Entry old : readAll()) if (old.host.equals(host) && old.actor.equals(actor)) out.add(old); return out; });
    }
    void release(String id, String host, String actor) throws Exception {
        // Deletes by id once host and actor match; project and action are not compared. A missing
        // id throws.
        locked(() -> { Entry found = null; for (Entry entry : readAll()) if (entry.requestId.equals(id)) found = entry; if (found == null || !found.host.equals(host) || !found.actor.equals(actor)) throw failure(); Files.delete(child(id + ".pending")); return null; });
    }
}
