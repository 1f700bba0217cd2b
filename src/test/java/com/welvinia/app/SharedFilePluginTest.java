/*
 * Shares a document through the test's FolderProvider and checks the SharedFile plugin's take
 * call. The provider's root is set to a temporary folder before the provider is registered, so
 * document ids resolve to files there. share() starts the activity with a SEND intent whose stream
 * is the document URI. A readable share is copied exactly once. A share that can't be read is
 * rejected with READ_FAILED.
 */
package com.welvinia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class SharedFilePluginTest extends AppHarness {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        FolderProvider.root = tmp.getRoot();
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
    }

    private void share(String name) {
        // The document id is simply the file name inside the root folder.
        Uri uri = DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, name);
        start(new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri));
    }

    @Test
    public void takeCopiesTheSharedZipOnce() throws Exception {
        // These are seven arbitrary bytes. The copy is compared against them byte for byte, so no
        // complete archive is needed.
        byte[] zip = { 'P', 'K', 3, 4, 1, 2, 3 };
        Files.write(tmp.newFile("mysite.zip").toPath(), zip);
        share("mysite.zip");
        JSONObject data = call("SharedFile", "take", "{}").getJSONObject("data");
        assertEquals("mysite.zip", data.getString("name"));
        assertEquals(zip.length, data.getLong("size"));
        assertArrayEquals(zip, Files.readAllBytes(new File(data.getString("path")).toPath()));
        // A second take returns an empty data object, so the share is handed out only once.
        assertEquals(0, call("SharedFile", "take", "{}").getJSONObject("data").length());
    }

    @Test
    public void unreadableShareRejects() throws Exception {
        // The document doesn't exist in the folder, so reading the shared stream fails.
        share("missing.zip");
        JSONObject reply = call("SharedFile", "take", "{}");
        assertEquals("READ_FAILED", reply.getJSONObject("error").getString("code"));
    }
}
