package com.welvinia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: registers its plugins with the bridge, then runs the start-up jobs. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(FolderPickerPlugin.class);
        registerPlugin(KeepAlivePlugin.class);
        registerPlugin(SharedFilePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
