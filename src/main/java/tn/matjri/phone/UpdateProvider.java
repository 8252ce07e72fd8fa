/*
 * Serves exactly one file, updates/update.apk under the app's private files directory, through a
 * content URI whose path must be /update.apk. openFile checks the path and the mode and then opens
 * the file read-only; getType reports the Android package-archive MIME type for that same path.
 * The query and write methods serve no data.
 */
package tn.matjri.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * content://tn.matjri.phone.updates/update.apk: hands the downloaded update read-only to the
 * installer that AppUpdater grants it to. Nothing else is served.
 */
public final class UpdateProvider extends ContentProvider {
    /**
     * Nothing to set up, because openFile resolves the file from getContext() on every call.
     */
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Exact equality, so any other path, such as /updates/update.apk, fails here before any
        // file is touched.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // Write modes such as "w", "rw" or "rwt" are refused outright rather than silently
        // downgraded.
        if (!"r".equals(mode)) throw new SecurityException("read-only");
        // If no update has been downloaded yet, opening throws FileNotFoundException to the
        // caller.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "updates/update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "/update.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    /**
     * Returns null instead of throwing, so a query gets no rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
