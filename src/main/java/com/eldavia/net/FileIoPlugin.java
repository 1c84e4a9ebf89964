/*
 * Lets the web layer save a text payload as a file and pick a file to read back. save encodes the
 * text as UTF-8 and tries up to three destinations in turn: a MediaStore Downloads entry on API 29
 * and up, a subfolder of the public Downloads directory, then the app's external documents folder
 * or its internal files dir, moving on whenever one throws. pick launches the system document
 * picker and stores the call in pendingPick; handleOnActivityResult takes it back, reads the
 * chosen file and resolves. Failures while saving or reading come back as ok:false rather than as
 * rejections.
 */
package com.eldavia.net;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 本地文件 IO
 *
 * - save：把文本写入设备「下载」目录下的「人脉」子文件夹
 *   - Android 10+ 先走 MediaStore.Downloads
 *   - 否则（或失败时）写入 Environment.DIRECTORY_DOWNLOADS
 *   - 仍然失败则降级到 App 外部私有目录
 * - pick：调用系统「打开文档」选择器，让用户自己选文件
 */
@CapacitorPlugin(name = "FileIO", requestCodes = { FileIoPlugin.REQ_PICK })
public class FileIoPlugin extends Plugin {

    // Also listed in the plugin annotation; handleOnActivityResult uses it to ignore results meant
    // for other requests.
    static final int REQ_PICK = 31281;
    // Holds a single outstanding pick: a second pick before the result arrives replaces the stored
    // call, and the first is never resolved.
    private PluginCall pendingPick = null;

    @PluginMethod
    public void save(PluginCall call) {
        // Missing options get defaults, and the mime type is used only by the MediaStore branch.
        String fileName = call.getString("fileName", "eldavia.txt");
        String content = call.getString("text", "");
        String mime = call.getString("mime", "application/octet-stream");

        JSObject ret = new JSObject();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

        // ---- Android 10+：MediaStore.Downloads ----
        if (Build.VERSION.SDK_INT >= 29) {
            // Declared outside the try so the catch can delete an entry that was inserted but not
            // fully written.
            Uri uri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/人脉");
                uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // If insert returns null or no stream opens, nothing is resolved here and control
                // falls through to the file-based branch.
                if (uri != null) {
                    OutputStream out = getContext().getContentResolver().openOutputStream(uri);
                    if (out != null) {
                        try { out.write(bytes); out.flush(); } finally { out.close(); }
                        ret.put("ok", true);
                        // path is a human-readable location, while uri is the content URI of the
                        // new entry.
                        ret.put("path", "下载/人脉/" + fileName);
                        ret.put("uri", uri.toString());
                        ret.put("bytes", bytes.length);
                        call.resolve(ret);
                        return;
                    }
                }
            } catch (Throwable ignore) {
                // 如果中途失败，清理一下占位条目
                if (uri != null) {
                    try { getContext().getContentResolver().delete(uri, null, null); } catch (Throwable ig) {}
                }
            }
        }

        // ---- 写入公共下载目录 ----
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "人脉");
            // The mkdirs result is not checked; if the folder cannot be made, the write throws and
            // the next destination is tried.
            if (!dir.exists()) dir.mkdirs();
            File target = resolveInDir(dir, fileName);
            FileOutputStream fos = new FileOutputStream(target);
            try { fos.write(bytes); fos.flush(); } finally { fos.close(); }
            ret.put("ok", true);
            ret.put("path", "下载/人脉/" + fileName);
            ret.put("uri", Uri.fromFile(target).toString());
            ret.put("bytes", bytes.length);
            call.resolve(ret);
            return;
        } catch (Throwable ignore) {
            // 下载目录不可写，继续降级
        }

        // ---- 最终降级：App 外部私有「文档」目录 ----
        try {
            File base = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // storage is used instead.
            if (base == null) base = getContext().getFilesDir();
            File dir = new File(base, "人脉导出");
            if (!dir.exists()) dir.mkdirs();
            File target = resolveInDir(dir, fileName);
            FileOutputStream fos = new FileOutputStream(target);
            try { fos.write(bytes); fos.flush(); } finally { fos.close(); }
            ret.put("ok", true);
            ret.put("path", target.getAbsolutePath());
            ret.put("uri", Uri.fromFile(target).toString());
            ret.put("bytes", bytes.length);
            // fallback tells the caller the file landed in app storage, which is why path here is
            // absolute.
            ret.put("fallback", true);
            call.resolve(ret);
            return;
        } catch (Throwable t) {
            // 所有方案都失败了，把错误放进返回值里
            ret.put("ok", false);
            ret.put("error", String.valueOf(t));
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void pick(PluginCall call) {
        // The call is stored before launching so the result callback can find it; on launch
        // failure it is cleared and rejected.
        pendingPick = call;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivityForResult(intent, REQ_PICK);
        } catch (Throwable t) {
            pendingPick = null;
            call.reject("无法打开文件选择器：" + t);
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_PICK) return;
        PluginCall call = pendingPick;
        pendingPick = null;
        // pendingPick is cleared first, so a repeated result for the same request finds no call
        // and is ignored.
        if (call == null) return;

        // A cancelled picker or missing URI rejects with "cancelled", unlike read errors below,
        // which resolve with ok:false.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.reject("cancelled");
            return;
        }

        Uri uri = data.getData();
        JSObject ret = new JSObject();
        try {
            String name = queryName(uri);
            long size = querySize(uri);
            // 超过 20MB 上限的文件不读入
            if (size > 20L * 1024L * 1024L) {
                ret.put("ok", false);
                ret.put("error", "文件太大（" + size + " 字节），超过 20MB 上限");
                call.resolve(ret);
                return;
            }
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            try { while ((n = in.read(buf)) > 0) baos.write(buf, 0, n); } finally { in.close(); }
            byte[] bytes = baos.toByteArray();

            ret.put("ok", true);
            ret.put("name", name);
            // size is the byte count actually read, not the queried size.
            ret.put("size", bytes.length);
            // Both forms are returned: text is decoded as UTF-8 whatever the content, while base64
            // keeps the exact bytes for binary files.
            ret.put("text", new String(bytes, StandardCharsets.UTF_8));
            ret.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            call.resolve(ret);
        } catch (Throwable t) {
            ret.put("ok", false);
            ret.put("error", String.valueOf(t));
            call.resolve(ret);
        }
    }

    // Rejects names that leave dir once resolved: "a/../b.txt" stays inside, but "../b.txt"
    // canonicalises outside and throws, so the public branch falls to the private one, where the
    // same check ends save with ok:false. The trailing separator stops a sibling such as dir2 from
    // passing the prefix test.
    private static File resolveInDir(File dir, String name) throws IOException {
        File target = new File(dir, name);
        String basePath = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("文件名无效：" + name);
        }
        return target;
    }

    // Starts from a default name and takes the provider's DISPLAY_NAME when non-empty; if the
    // result has no dot, the URI's last path segment replaces it when that segment has one, so the
    // caller gets an extension where possible.
    private String queryName(Uri uri) {
        String name = "导入文件";
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    if (n != null && n.length() > 0) name = n;
                }
            }
        } catch (Throwable ignore) {
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ig) {}
        }
        if (name.indexOf('.') < 0) {
            String seg = uri.getLastPathSegment();
            if (seg != null && seg.indexOf('.') >= 0) name = seg;
        }
        return name;
    }

    // Returns the provider's SIZE column, or 0 when there is no row, no such column, or the query
    // throws.
    private long querySize(Uri uri) {
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0) return c.getLong(idx);
            }
        } catch (Throwable ignore) {
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ig) {}
        }
        return 0L;
    }
}
