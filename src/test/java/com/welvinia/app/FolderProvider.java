/*
 * Answers document queries over the test folder root. query reads the document id from the URI
 * path and returns one row for a document, or one row per child for a children URI; openFile opens
 * the file read-only. Ids are paths relative to root, so a child of "site" has an id such as
 * "site/src", and the write methods change nothing.
 */
package com.welvinia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** A documents provider over a real folder: each document id is a path below it. */
public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "com.welvinia.test.folders";
    /**
     * Static so each test can point it at its own folder before the provider is used.
     */
    public static File root;

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> segments = uri.getPathSegments();
        // Tree URIs end in document/<id> or document/<id>/children. For example, the segments
        // tree, site, document, site, children list the files of root/site. getPathSegments
        // decodes each segment, so an id "site/src" arrives whole.
        boolean children = segments.get(segments.size() - 1).equals("children");
        File file = new File(root, segments.get(segments.size() - (children ? 2 : 1)));
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = children ? file.listFiles() : new File[] { file };
        for (File f : files) {
            String id = root.toPath().relativize(f.toPath()).toString();
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case Document.COLUMN_DOCUMENT_ID: row[i] = id; break;
                    case Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                    case Document.COLUMN_SIZE: row[i] = f.length(); break;
                    // Columns other than id, MIME type and size get the file name, which covers
                    // the display name the caller asks for.
                    default: row[i] = f.getName(); // the display name
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the last segment as a path below root, read-only whatever mode is requested.
        return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
