/*
 * Exercises the FolderPicker plugin end to end. setUp fills a temporary folder and exposes it
 * through FolderProvider. pick posts the call, answers the document-tree picker the plugin opened,
 * and waits for the reply. The tests expect two files back, node_modules/ and .env listed as
 * skipped, .git in neither list, a CANCELED code for a cancelled pick and a LIMIT error for an
 * oversized file.
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class FolderPickerPluginTest extends AppHarness {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File site;

    @Before
    public void setUp() throws Exception {
        // root must be set before the provider is registered and queried, since every document id
        // resolves below it.
        FolderProvider.root = tmp.getRoot();
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        site = tmp.newFolder("site");
        write("index.html", "<h1>hi</h1>");
        write("src/app.js", "run()");
        // node_modules is expected in skipped as "node_modules/" with none of its files listed,
        // .env is skipped as a file, and .git shows up in neither list.
        write("node_modules/x/index.js", "x");
        write(".env", "KEY=1");
        write(".git/HEAD", "ref");
        start(new Intent(Intent.ACTION_MAIN));
    }

    private void write(String path, String text) throws Exception {
        File f = new File(site, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** Posts pick, answers the folder picker with the given result and returns the reply. */
    private JSONObject pick(int resultCode, String rootId) throws Exception {
        String id = post("FolderPicker", "pick", "{}");
        // drain runs the plugin thread so its picker launch is recorded before it is read.
        drain();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // A null result Intent models a picker closed without a choice; otherwise the tree URI
        // names a folder below root, such as "site".
        Intent data = rootId == null ? null
            : new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, rootId));
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
        return reply(id);
    }

    @Test
    public void picksFolderSkippingPrivateFiles() throws Exception {
        // Only index.html and src/app.js are expected, each path relative to the chosen folder and
        // each data field the Base64 of that file's bytes.
        JSONObject data = pick(Activity.RESULT_OK, "site").getJSONObject("data");
        assertEquals("site", data.getString("name"));
        assertEquals(2, data.getJSONArray("files").length());
        java.util.Set<String> paths = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject f = data.getJSONArray("files").getJSONObject(i);
            byte[] bytes = Base64.decode(f.getString("data"), Base64.NO_WRAP);
            paths.add(f.getString("path"));
            assertEquals(f.getString("path"), Files.readString(new File(site, f.getString("path")).toPath()), new String(bytes));
        }
        assertEquals(java.util.Set.of("src/app.js", "index.html"), paths);
        java.util.Set<String> skipped = new java.util.HashSet<>();
        for (int i = 0; i < data.getJSONArray("skipped").length(); i++) skipped.add(data.getJSONArray("skipped").getString(i));
        assertEquals(java.util.Set.of("node_modules/", ".env"), skipped);
    }

    @Test
    public void cancelledPickRejects() throws Exception {
        JSONObject reply = pick(Activity.RESULT_CANCELED, null);
        assertEquals(false, reply.getBoolean("success"));
        assertEquals("CANCELED", reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void fileOverTheLimitRejects() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(site, "video.mp4"), "rw")) {
            // setLength makes a 26 MiB (27262976-byte) file without writing data, which the test
            // expects to exceed the plugin's size limit.
            big.setLength(26L * 1024 * 1024);
        }
        JSONObject reply = pick(Activity.RESULT_OK, "site");
        assertEquals("LIMIT", reply.getJSONObject("error").getString("code"));
        // The message must name the file that broke the limit.
        assertEquals(true, reply.getJSONObject("error").getString("message").contains("video.mp4"));
    }
}
