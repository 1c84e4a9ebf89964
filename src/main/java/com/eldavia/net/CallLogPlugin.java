/*
 * Exposes the phone's call log to the page through three plugin methods that share one permission
 * alias, callLog, which is tied to READ_CALL_LOG. checkPermission and requestPermission report
 * that alias's state as a string. read runs only once the state is granted, and then returns the
 * newest calls first as plain objects, with empty strings in place of missing numbers or names.
 */
package com.eldavia.net;

import android.Manifest;
import android.database.Cursor;
import android.provider.CallLog;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * 通话记录读取插件（CallLog）
 *
 * 读取 CallLog.Calls：号码、缓存的姓名、类型、时间、通话时长，最新的在前。
 */
@CapacitorPlugin(
    name = "CallLog",
    permissions = {
        @Permission(alias = "callLog", strings = { Manifest.permission.READ_CALL_LOG })
    }
)
public class CallLogPlugin extends Plugin {

    // 单次查询的读取行数上限（与 Contacts2 相同）
    private static final int MAX_ROWS = 20000;

    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("state", getPermissionState("callLog").toString());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When the permission is already granted, the call is answered at once and no system
        // request is started.
        if (getPermissionState("callLog") == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("state", "granted");
            call.resolve(ret);
            return;
        }
        // Otherwise the call stays open until the system answers. permCallback then resolves it
        // with whatever state results, so a denial still resolves rather than rejects.
        requestPermissionForAlias("callLog", call, "permCallback");
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("state", getPermissionState("callLog").toString());
        call.resolve(ret);
    }

    @PluginMethod
    public void read(PluginCall call) {
        // read never prompts for the permission; the page must get it through requestPermission
        // first.
        if (getPermissionState("callLog") != PermissionState.GRANTED) {
            call.reject("未授权读取通话记录");
            return;
        }

        JSArray arr = new JSArray();
        Cursor cur = null;
        try {
            cur = getContext().getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[] {
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION
                },
                null, null,
                CallLog.Calls.DATE + " DESC"
            );
            if (cur != null) {
                // The cap is tested after each moveToNext, so at most MAX_ROWS items are copied.
                // Once the array holds 20000 items, no further row is read.
                while (cur.moveToNext() && arr.length() < MAX_ROWS) {
                    String number = cur.getString(0);
                    String name = cur.getString(1);
                    JSObject item = new JSObject();
                    // A null number or cached name becomes an empty string, so the page always
                    // receives strings. A call row with a NULL name comes back as name "".
                    item.put("number", number == null ? "" : number);
                    item.put("name", name == null ? "" : name);
                    item.put("type", cur.getInt(2));
                    item.put("date", cur.getLong(3));
                    item.put("duration", cur.getLong(4));
                    arr.put(item);
                }
            }
        } catch (Exception e) {
            call.reject("读取通话记录失败：" + e.getMessage());
            return;
        } finally {
            // The cursor is closed on every path, including the reject in the catch block, because
            // finally runs after that return.
            if (cur != null) cur.close();
        }

        JSObject ret = new JSObject();
        ret.put("calls", arr);
        // count always equals the array's length, so it never exceeds MAX_ROWS.
        ret.put("count", arr.length());
        call.resolve(ret);
    }
}
