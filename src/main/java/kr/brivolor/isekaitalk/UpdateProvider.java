/*
 * A content provider serving one read-only file, updates/verified.apk under the app cache
 * directory, at the path /apk. Any other path throws IllegalArgumentException. It supports opening
 * that file in mode "r" and a one-row query over OpenableColumns giving a fixed display name and
 * the file's current size. Insert, update and delete always throw.
 */
package kr.brivolor.isekaitalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    /**
     * Needs no setup, because the file is resolved again on every call.
     */
    @Override public boolean onCreate() { return true; }

    File file(Uri uri) {
        // The path must equal "/apk" exactly, and the authority is not checked.
        if (!"/apk".equals(uri.getPath())) throw new IllegalArgumentException("Unknown update");
        return new File(getContext().getCacheDir(), "updates/verified.apk");
    }

    @Override public String getType(Uri uri) {
        // Called only to validate the path. Its result is discarded.
        file(uri);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        File value = file(uri);
        // A null projection falls back to both the display name and size columns.
        if (projection == null) {
            projection = new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Requested columns other than these two are left null in the row.
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) {
                row[i] = "IsekaiTalk-update.apk";
            } else if (projection[i].equals(OpenableColumns.SIZE)) {
                // Reports the size at query time, and 0 if the file does not exist.
                row[i] = value.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
