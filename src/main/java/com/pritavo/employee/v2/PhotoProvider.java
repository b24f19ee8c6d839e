/*
 * Content provider that maps a single-segment URI under the "<package>.photos" authority to a JPEG
 * in the app's files/photos directory. It answers file opens, name and size queries and a fixed
 * MIME type, and refuses insert, delete and update.
 */
package com.pritavo.employee.v2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves JPEGs from the app-private photos directory by content URI. */
public class PhotoProvider extends ContentProvider {
    File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The path must be exactly "/name", and name must be 36 hex-or-dash characters plus
        // ".jpg", so no separator or ".." reaches new File.
        if (!(getContext().getPackageName() + ".photos").equals(uri.getAuthority()) || !uri.getPath().equals("/" + name) || name == null || !name.matches("[a-f0-9-]{36}\\.jpg")) throw new FileNotFoundException("Invalid photo");
        File dir = new File(getContext().getFilesDir(), "photos");
        if (!dir.exists() && !dir.mkdirs()) throw new FileNotFoundException("Photo storage unavailable");
        return new File(dir, name);
    }

    /**
     * No setup happens here; the photos directory is created on demand in file.
     */
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File source = file(uri);
        // Only mode "r" opens read-only; any other mode opens read-write, creating or truncating
        // the file.
        return ParcelFileDescriptor.open(source, mode.equals("r") ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Any invalid URI yields null rather than an exception; a file that does not exist reports
        // size 0, since File.length returns 0 for it.
        try { File source = file(uri); MatrixCursor out = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }); out.addRow(new Object[] { source.getName(), source.length() }); return out; } catch (Exception error) { return null; }
    }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
