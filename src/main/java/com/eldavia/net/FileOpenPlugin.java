package com.eldavia.net;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 文件打开队列插件。
 *
 * MainActivity 收到可处理的 Intent 时把待处理内容存到 MainActivity 的 pending* 静态字段，
 * 本插件在 load 时把自身实例保存到 instance，
 * 一旦有新内容到来就通过 bridge.triggerJSEvent("rm:fileopen", ...) 唤醒 WebView。
 * JS 侧收到事件后调 consume() 拉取最新待处理内容。
 */
@CapacitorPlugin(name = "FileOpen")
public class FileOpenPlugin extends Plugin {

    /**
     * Static so MainActivity can reach the live plugin. It stays null until load runs, so earlier
     * notifications are dropped and the content just waits in the pending fields.
     */
    private static FileOpenPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /** 由 MainActivity 在收到新的可处理 Intent 后调用，主动唤醒 WebView */
    public static void notifyIncoming() {
        FileOpenPlugin i = instance;
        if (i != null && i.getBridge() != null) {
            try {
                // The empty payload is only a wake-up signal; JS must call consume to get the
                // content.
                i.getBridge().triggerJSEvent("rm:fileopen", "window", "{}");
            } catch (Throwable ignored) {}
        }
    }

    @PluginMethod
    public void consume(PluginCall call) {
        // MainActivity fills the slots under the same lock, so a new intent is never half read.
        synchronized (MainActivity.class) {
            // snapshot + clear：所有槽一并消费（文本、名称、类型、图片路径、路由）
            String text = MainActivity.pendingText;
            String name = MainActivity.pendingName;
            MainActivity.pendingText = null;
            MainActivity.pendingName = null;
            JSObject r = new JSObject();
            // Missing slots come back as empty strings, never null, so JS can test every field the
            // same way.
            r.put("text", text != null ? text : "");
            r.put("name", name != null ? name : "");
            r.put("kind", MainActivity.pendingKind != null ? MainActivity.pendingKind : "");
            MainActivity.pendingKind = null;
            r.put("imagePath", MainActivity.pendingImagePath != null ? MainActivity.pendingImagePath : "");
            MainActivity.pendingImagePath = null;
            String route = MainActivity.pendingRoute;
            MainActivity.pendingRoute = null;
            r.put("route", route != null ? route : "");
            call.resolve(r);
        }
    }

    @PluginMethod
    public void hasPending(PluginCall call) {
        JSObject r = new JSObject();
        // Text, a shared image and a route count as pending.
        r.put("has", MainActivity.pendingText != null || MainActivity.pendingImagePath != null
            || MainActivity.pendingRoute != null);
        call.resolve(r);
    }
}
