/*
 * A manual entry point run as a test. It builds one intent from system properties, launches
 * MainActivity with it, and prints the loaded plugins, the events sent to the page and what
 * FileOpen.consume returns. Properties are checked in a fixed order, action before view before
 * text or send, so the first one set decides the intent's kind. text and send may be combined into
 * a single SEND.
 */
package com.eldavia.net;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLConnection;

/**
 * The start (see README): runs the app in Robolectric, its Android host here. It launches
 * MainActivity as Android would, then, as the page, calls FileOpen.consume through the bridge.
 *   mvn test -Dtest=RunApp                      the launcher intent
 *   -Daction=ADD|SCAN|TODAY                     a shortcut's action
 *   -Dview=notes.txt                            VIEW of a text file
 *   -Dtext=...                                  SEND of a text
 *   -Dsend=card.png                             SEND of a file, as a content:// uri with its type
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String action = System.getProperty("action");
        String view = System.getProperty("view");
        String text = System.getProperty("text");
        String send = System.getProperty("send");
        if (action != null) {
            intent = new Intent("com.eldavia.net.action." + action);
        } else if (view != null) {
            File file = new File(view).getAbsoluteFile();
            // The VIEW type is always text/plain, whatever the file's extension.
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        } else if (text != null || send != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
            if (send != null) {
                File file = new File(send).getAbsoluteFile();
                // The file's own folder becomes the provider root, so the uri carries only the
                // file's name and the app reads it through the content resolver.
                Uri sender = FilesProvider.register("sender", file.getParentFile());
                // The text/plain type is replaced by one guessed from the extension; an unknown
                // extension sets the type to null.
                intent.setType(URLConnection.guessContentTypeFromName(file.getName()))
                    .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(sender, file.getName()));
            }
        }
        Bridge bridge = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge();
        System.out.println("plugins loaded: " + bridge.getPluginNames());
        System.out.println("events to the page: " + bridge.getEvents());
        System.out.println("FileOpen.consume: " + bridge.callPluginMethod("FileOpen", "consume", null).getResolved());
    }
}
