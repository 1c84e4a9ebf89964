// Stand-in for Capacitor's Plugin base class: what the project's plugins call on it. The bridge
// makes each plugin, hands it the bridge and calls load().
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class Plugin {

    private Bridge bridge;
    /** Aliases whose request was answered: one not held after its answer is DENIED, else PROMPT. */
    private final Set<String> answered = new HashSet<>();
    private PluginCall permissionCall;
    private String permissionAlias;
    private String permissionCallback;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * An alias not in the annotation throws IllegalArgumentException here, through
     * permissionStrings, where Capacitor's getPermissionState returns null.
     */
    public PermissionState getPermissionState(String alias) {
        boolean held = true;
        for (String permission : permissionStrings(alias)) {
            held &= getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) return PermissionState.GRANTED;
        return answered.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    /** Asks the activity for the alias's permissions; the answer goes to the named callback. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionAlias = alias;
        permissionCallback = callbackName;
        // Capacitor requests through an activity-result launcher, not requestPermissions with a
        // request code from the bridge.
        getActivity().requestPermissions(permissionStrings(alias), bridge.requestCodeOf(this));
    }

    void onRequestPermissionsResult() {
        PluginCall call = permissionCall;
        if (call == null) return;
        permissionCall = null;
        answered.add(permissionAlias);
        try {
            // Any method of this name is taken; Capacitor calls only methods marked
            // @PermissionCallback.
            Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject("permission callback failed: " + e);
        }
    }

    private String[] permissionStrings(String alias) {
        CapacitorPlugin info = getClass().getAnnotation(CapacitorPlugin.class);
        for (Permission permission : info.permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }
}
