/*
 * Recognizes text in an image on the device with ML Kit's Chinese recognizer and hands the result
 * back to JS. The image is named by a path or a URI, and the recognizer is built on the first call
 * and reused by later calls on the same plugin instance. Recognition runs asynchronously, so the
 * call is resolved or rejected later from the task listeners. Failures that happen before the task
 * starts, such as an unparseable URI or an unreadable file, are rejected right away in the catch
 * block.
 */
package com.eldavia.net;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;

/**
 * 本地 OCR 插件 —— 用 Google ML Kit Text Recognition 中文版识别。
 *
 * JS 调用：
 *   const { text } = await TextRecognition.detectText({ filename: '/path/to/xxx.jpg' })
 */
@CapacitorPlugin(name = "TextRecognition")
public class TextRecognitionPlugin extends Plugin {

    private TextRecognizer recognizer;

    @PluginMethod
    public void detectText(PluginCall call) {
        String path = call.getString("filename");
        if (path == null || path.isEmpty()) {
            call.reject("缺少图片路径");
            return;
        }

        try {
            // 以 "/" 开头按本地文件处理，其余按 URI 解析
            Uri uri;
            // For example, a cache path such as the one handed out by consume becomes a file URI,
            // while a content URI string is parsed as it stands.
            if (path.startsWith("/")) {
                uri = Uri.fromFile(new File(path));
            } else {
                uri = Uri.parse(path);
            }

            if (recognizer == null) {
                recognizer = TextRecognition.getClient(
                    new ChineseTextRecognizerOptions.Builder().build()
                );
            }

            // This throws if the URI cannot be opened or decoded, and that error reaches the outer
            // catch rather than the failure listener.
            InputImage image = InputImage.fromFilePath(getContext(), uri);
            recognizer.process(image)
                .addOnSuccessListener(visionText -> {
                    JSObject result = new JSObject();
                    // The whole recognized text is returned as one string, and an image with no
                    // text resolves with an empty string rather than rejecting.
                    result.put("text", visionText.getText());
                    call.resolve(result);
                })
                .addOnFailureListener(e -> {
                    call.reject("识别失败：" + e.getMessage());
                });
        } catch (Exception e) {
            call.reject("读取图片失败：" + e.getMessage());
        }
    }
}
