/*
 * Opens the system's details page for this app's own package, where the user can change its
 * permissions. The call resolves with an empty object once the activity is started, and rejects
 * with the exception's text if starting it throws.
 */
package com.eldavia.net;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 系统设置插件：打开本应用在系统设置里的详情页，用户可在那里重新授予之前拒绝的权限。
 */
@CapacitorPlugin(name = "Settings")
public class SettingsPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
            getActivity().startActivity(intent);
            call.resolve(new JSObject());
        } catch (Exception e) {
            call.reject("无法打开系统设置：" + e);
        }
    }
}
