package com.welvinia.app;

import android.content.Intent;

import org.junit.Test;

/** The README's start: launches MainActivity and does the web layer's part for one call. */
public class AppStart extends AppHarness {
    @Test
    public void start() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        for (String name : new String[] { "FolderPicker", "KeepAlive", "SharedFile", "PairScanner", "PreviewServer" }) {
            System.out.println("plugin " + name + ": " + (activity.getBridge().getPlugin(name) != null ? "registered" : "missing"));
        }
        String plugin = System.getProperty("plugin", "KeepAlive");
        String method = System.getProperty("method", "status");
        System.out.println(plugin + "." + method + " -> " + call(plugin, method, System.getProperty("options", "{}")));
    }
}
