/*
 * Lets the user pick a folder and returns its files to JS as paths with base64 content. pick opens
 * the system tree picker, and onPicked checks the result and hands the tree URI to a new thread.
 * There processPicked walks the tree depth-first, collecting files and skipped paths while every
 * recursion level shares one running byte total. A count, per-file or total limit breach throws
 * MessageException, which abandons everything collected and rejects with code LIMIT. Any other
 * failure rejects with READ_FAILED.
 */
package com.welvinia.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Reads a user-picked folder (recursively, via the SAF tree URI) into memory and
 * returns each file's path and base64 content. .git and __MACOSX are dropped;
 * node_modules and private files (.env, keys, databases…) are skipped and their
 * paths reported back.
 */
@CapacitorPlugin(name = "FolderPicker")
public class FolderPickerPlugin extends Plugin {

  /**
   * Checked twice: against the provider's reported size before reading and against the bytes
   * actually read afterwards.
   */
  private static final long MAX_FILE = 25L * 1024 * 1024;   // 25 MB per file
  private static final long MAX_TOTAL = 100L * 1024 * 1024; // 100 MB per project
  /**
   * Tested before a file is added, so with 1000 files already collected the next one throws;
   * directories never count.
   */
  private static final int MAX_COUNT = 1000;                // file cap per project

  // Never upload these (secrets / keys / databases).
  private static final Pattern PRIVATE = Pattern.compile(
      "^(\\.env(\\..*)?|.+\\.(db|sqlite3?|pem|key|p12|pfx)|id_(rsa|ed25519|ecdsa).*)$",
      Pattern.CASE_INSENSITIVE);

  @PluginMethod
  public void pick(final com.getcapacitor.PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // The callback name must match the @ActivityCallback method below, or the result is never
    // delivered.
    startActivityForResult(call, intent, "onPicked");
  }

  @ActivityCallback
  private void onPicked(com.getcapacitor.PluginCall call, androidx.activity.result.ActivityResult result) {
    if (call == null) return;
    Intent data = result.getData();
    if (result.getResultCode() != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
      call.reject("لم يُختر أي مجلد.", "CANCELED");
      return;
    }
    final Uri tree = data.getData();
    // Reading and base64-encoding up to 100 MB runs off the callback thread; the call is resolved
    // or rejected from this worker thread.
    new Thread(() -> processPicked(tree, call)).start();
  }

  private void processPicked(Uri tree, com.getcapacitor.PluginCall call) {
    try {
      String rootId = DocumentsContract.getTreeDocumentId(tree);
      JSArray files = new JSArray();
      JSArray skipped = new JSArray();
      // A one-element array so recursive walk calls update one shared sum instead of a copy.
      long[] total = new long[] { 0 };
      // An empty prefix makes top-level entries bare names, e.g. "src/a.js", with no folder name
      // in front.
      walk(tree, rootId, "", files, skipped, total);
      JSObject out = new JSObject();
      out.put("name", displayName(tree, rootId));
      out.put("files", files);
      out.put("skipped", skipped);
      call.resolve(out);
    } catch (MessageException limitError) {
      call.reject(limitError.getMessage(), "LIMIT");
    } catch (Exception e) {
      call.reject("تعذّرت قراءة هذا المجلد. جرّب مجلداً آخر.", "READ_FAILED");
    }
  }

  private String displayName(Uri tree, String rootId) {
    Uri node = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
    try (Cursor c = getContext().getContentResolver()
        .query(node, new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
      // Column 0 is the only projected column, the display name; a null or empty cursor, or a
      // failed query, falls back to "Folder".
      if (c != null && c.moveToFirst()) return c.getString(0);
    } catch (Exception ignore) {}
    return "Folder";
  }

  /**
   * relPath is "" at the root and otherwise ends with "/", so childRel is always a full relative
   * path.
   */
  private void walk(Uri tree, String docId, String relPath, JSArray out, JSArray skipped, long[] total) throws MessageException, IOException {
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
    String[] proj = new String[] {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE,
    };
    try (Cursor c = getContext().getContentResolver().query(childrenUri, proj, null, null, null)) {
      // A null cursor treats the folder as empty rather than failing.
      if (c == null) return;
      while (c.moveToNext()) {
        String id = c.getString(0);
        String name = c.getString(1);
        String mime = c.getString(2);
        // An unknown size counts as 0, so the MAX_FILE precheck cannot stop that file. Only the
        // bytes read are checked against it, after reading.
        long size = c.isNull(3) ? 0 : c.getLong(3);
        final String childRel = relPath + name;

        // Always skipped and not reported: VCS metadata and macOS metadata.
        if (name.equals(".git") || name.equals("__MACOSX")) continue;

        boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
        // node_modules is blocked only as a directory, and PRIVATE is applied only to files;
        // ".env.local", "data.db" and "id_rsa.pub" all match.
        boolean blocked = isDir
            ? name.equals("node_modules")                       // dependency dir
            : PRIVATE.matcher(name).matches();                  // private files
        if (blocked) {
          // Directories are reported with a trailing slash, e.g. "node_modules/", and their
          // contents are not listed.
          skipped.put(isDir ? childRel + "/" : childRel);
          continue;
        }

        if (isDir) {
          walk(tree, id, childRel + "/", out, skipped, total);
          continue;
        }
        if (out.length() >= MAX_COUNT) {
          throw new MessageException("المجلد فيه أكثر من " + MAX_COUNT + " ملف.");
        }
        // A file with an unknown size reaches this check as 0 and passes.
        if (size > MAX_FILE) {
          throw new MessageException("الملف \"" + childRel + "\" كبير جداً. الحد لكل ملف 25 MB.");
        }
        byte[] bytes = read(DocumentsContract.buildDocumentUriUsingTree(tree, id));
        if (bytes.length > MAX_FILE) {
          throw new MessageException("الملف \"" + childRel + "\" كبير جداً. الحد لكل ملف 25 MB.");
        }
        // The total counts raw bytes, not the larger base64 text.
        total[0] += bytes.length;
        if (total[0] > MAX_TOTAL) {
          throw new MessageException("حجم المجلد أكبر من 100 MB.");
        }
        JSObject f = new JSObject();
        f.put("path", childRel);
        f.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        out.put(f);
      }
    }
  }

  private byte[] read(Uri uri) throws IOException {
    try (InputStream in = getContext().getContentResolver().openInputStream(uri);
         ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      byte[] buf = new byte[64 * 1024];
      int n;
      while ((n = in.read(buf)) != -1 && bos.size() <= MAX_FILE) bos.write(buf, 0, n);
      return bos.toByteArray();
    }
  }
}
