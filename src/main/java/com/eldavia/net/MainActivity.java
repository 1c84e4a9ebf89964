/*
 * Turns incoming launch and new intents into pending static slots that FileOpenPlugin reads, then
 * wakes the WebView through FileOpenPlugin.notifyIncoming. Both onCreate and onNewIntent run
 * handleIntent while holding the MainActivity class lock, which is the lock consume takes, so JS
 * never sees a half-filled set of slots. Route actions set only pendingRoute. Image shares are
 * copied into the cache and exposed as a path. Text shares and viewed or shared files fill
 * pendingText. Each handled intent overwrites the slots it sets, so a second intent arriving
 * before consume replaces the first.
 */
package com.eldavia.net;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {

    // 待处理的文件内容（由 handleIntent 写入，由 FileOpenPlugin.consume 取走清空）
    // volatile 保证跨线程可见性
    public static volatile String pendingText = null;
    public static volatile String pendingName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor expects custom plugins to be registered before super.onCreate builds the
        // bridge.
        registerPlugin(FileOpenPlugin.class);
        registerPlugin(FileIoPlugin.class);
        // ML Kit 文字识别插件
        registerPlugin(TextRecognitionPlugin.class);
        registerPlugin(CallLogPlugin.class);
        registerPlugin(SettingsPlugin.class);
        registerPlugin(Contacts2Plugin.class);

        super.onCreate(savedInstanceState);
        // If the plugin instance is not set yet, notifyIncoming does nothing, and the filled slots
        // wait until JS polls hasPending or consume.
        synchronized (MainActivity.class) { handleIntent(getIntent(), savedInstanceState); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Null saved state means an intent delivered to the running activity is always handled.
        synchronized (MainActivity.class) { handleIntent(intent, null); }
    }

    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        // A recreated activity (saved state present) already handled this intent.
        if (intent == null || savedInstanceState != null) return;
        // 路由型 action：直跳某页面，不读文件
        String action = intent.getAction();
        // Route actions return before any stream is read, and they leave the text, name, kind and
        // image slots as they were.
        if (action != null) {
            if ("com.eldavia.net.action.ADD".equals(action)) {
                pendingRoute = "add";
                try { FileOpenPlugin.notifyIncoming(); } catch (Throwable ignored) {}
                return;
            }
            if ("com.eldavia.net.action.SCAN".equals(action)) {
                pendingRoute = "scan";
                try { FileOpenPlugin.notifyIncoming(); } catch (Throwable ignored) {}
                return;
            }
            if ("com.eldavia.net.action.TODAY".equals(action)) {
                pendingRoute = "today";
                try { FileOpenPlugin.notifyIncoming(); } catch (Throwable ignored) {}
                return;
            }
        }
        Uri uri = null;
        // VIEW takes its URI from the intent data, while SEND looks at the stream extra first and
        // at the text extra second.
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            // 文字分享
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // 图片分享
            Parcelable imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri instanceof Uri) {
                uri = (Uri) imageUri;
                String mime = null;
                // A provider that fails here leaves mime null, which skips the image path and goes
                // on to the text check.
                try { mime = getContentResolver().getType(uri); } catch (Exception ignored) {}
                if (mime != null && mime.startsWith("image/")) {
                    String localPath = copyToCache(uri);
                    // A null path means the copy failed, so control falls through to the
                    // shared-text branch.
                    if (localPath != null) {
                        pendingImagePath = localPath;
                        pendingName = "分享的图片";
                        pendingKind = "image";
                        try { FileOpenPlugin.notifyIncoming(); } catch (Throwable ignored) {}
                        return;
                    }
                }
            }
            // 非图片或图片复制失败 → 按文字处理；没有文字时再按文件读取分享的流
            if (text != null && text.length() > 0) {
                pendingText = text;
                pendingKind = "text";
                pendingName = "分享的文字";
                try { FileOpenPlugin.notifyIncoming(); } catch (Throwable ignored) {}
                return;
            }
        }
        if (uri == null) return;

        String name = null;
        // The last segment can be null or an opaque provider id, and consume then reports it as
        // given or as an empty name.
        try { name = uri.getLastPathSegment(); } catch (Exception ignored) {}
        String text = readText(uri);
        // Unreadable or empty content sets no slot and sends no notification.
        if (text == null || text.length() == 0) return;

        pendingText = text;
        pendingName = name;
        pendingKind = "file";
        // 通知 JS
        try { FileOpenPlugin.notifyIncoming(); } catch (Throwable ignored) {}
    }

    // 把图片从 content uri 复制到 cache 目录，返回文件绝对路径
    private static final int MAX_BYTES = 20 * 1024 * 1024;  // 20MB 上限
    /**
     * Each copy gets a new file named from the current millisecond under cache/shared, and the
     * absolute path is returned even when the cap stopped the loop.
     */
    private String copyToCache(Uri uri) {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            File dir = new File(getCacheDir(), "shared");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, "share-" + System.currentTimeMillis() + ".img");
            is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            // Worked example: 2560 full reads of 8192 bytes make exactly 20971520 bytes, which is
            // not above MAX_BYTES and is still written, so the next chunk is what trips the break.
            int total = 0;
            // read returns -1 at the end of the stream, and the loop also stops if a read returns
            // 0.
            while ((n = is.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) break;  // 超限即停止复制，保留已写入部分
                os.write(buf, 0, n);
            }
            os.flush();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            try { if (os != null) os.close(); } catch (Exception ignored) {}
        }
    }

    // 由 FileOpenPlugin.consume 调用，一次性取走
    public static volatile String pendingImagePath = null;
    // 由 handleIntent 判定分享类型后填入
    // 取值：'text' | 'image' | 'file'
    public static volatile String pendingKind = null;

    /**
     * Buffers the whole stream up to the cap in memory and decodes it once as UTF-8, returning
     * null on any exception.
     */
    private String readText(Uri uri) {
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            int total = 0;
            while ((n = is.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) break;   // 超 20MB 即停止读取，保留已读部分
                bos.write(buf, 0, n);
            }
            byte[] data = bos.toByteArray();
            String text = new String(data, "UTF-8");
            // A leading U+FEFF byte-order mark is dropped so the text handed to JS starts with
            // real content.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) {}
        }
    }
    // 待处理的路由跳转（"add" / "scan" / "today"），由路由型 action 传入
    // 通过 FileOpenPlugin.consume 取走
    public static volatile String pendingRoute = null;
}
