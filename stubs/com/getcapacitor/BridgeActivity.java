// Stand-in for Capacitor's BridgeActivity, the host activity that loads the plugins. Plugins are
// registered before onCreate, which makes the bridge; results and permission answers reach them.
// It shows no page: the WebView is not rebuilt here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code goes on here; Capacitor's BridgeActivity also passes the bridge
        // the permissions and grant results.
        bridge.onRequestPermissionsResult(requestCode);
    }
}
