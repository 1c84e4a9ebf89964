/*
 * Launches MainActivity under Robolectric with launcher, share, view and shortcut intents. It then
 * plays the page's part by calling FileOpen through the bridge and checking the events the page
 * was sent. The static pending* fields on MainActivity hold what an intent delivered until consume
 * empties them. setUp clears them first, and it registers FilesProvider as "sender" over the
 * temporary folder so that shared files are read through a content uri.
 */
package com.eldavia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Uri sender;

    @Before
    public void setUp() {
        // These slots are static and outlive each activity, so without this reset one test's
        // leftovers would appear in the next test's consume.
        MainActivity.pendingText = MainActivity.pendingName = MainActivity.pendingKind = null;
        MainActivity.pendingImagePath = MainActivity.pendingRoute = null;
        sender = FilesProvider.register("sender", tmp.getRoot());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup drives the activity through create, start and resume, so its bridge and plugins
        // exist by the time this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static JSObject call(Bridge bridge, String plugin, String method) {
        // The bridge invokes the method directly with no options, so a result the plugin sets
        // synchronously can be read at once.
        return bridge.callPluginMethod(plugin, method, null).getResolved();
    }

    private Intent share(String name, byte[] bytes, String type) throws Exception {
        Files.write(tmp.getRoot().toPath().resolve(name), bytes);
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(sender, name));
    }

    static String fields(JSObject r, String... keys) {
        StringBuilder b = new StringBuilder();
        // Each value is followed by a bar. A missing key prints as "null", while an empty string
        // leaves nothing between bars, so "a||" tells empty apart from absent.
        for (String key : keys) b.append(r.opt(key)).append('|');
        return b.toString();
    }

    private static String consumed(Bridge bridge) {
        return fields(call(bridge, "FileOpen", "consume"), "text", "name", "kind", "route");
    }

    @Test
    public void launcherStartsAllSixPluginsAndSharedTextReachesThePage() {
        Bridge bridge = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get().getBridge();
        // This is the plugins' load order, which the bridge also uses as each plugin's index.
        assertEquals(Arrays.asList("FileOpen", "FileIO", "TextRecognition", "CallLog", "Settings", "Contacts2"),
            bridge.getPluginNames());
        // A plain launch delivers nothing, so no event reaches the page.
        assertEquals(0, bridge.getEvents().size());
        bridge = launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "张三 138"))
            .get().getBridge();
        // Shared text is announced by exactly one event and stays pending until consume. Its route
        // stays empty.
        assertEquals(List.of("rm:fileopen window {}"), bridge.getEvents());
        assertEquals("张三 138|分享的文字|text||", consumed(bridge));
    }

    @Test
    public void shortcutsRouteOnColdStartAndWhileRunningAndKeepOtherSlots() {
        for (String[] c : new String[][] { { "ADD", "add" }, { "SCAN", "scan" }, { "TODAY", "today" } }) {
            // The text slot is filled before each launch, so the first consume proves that a
            // shortcut leaves it untouched on cold start.
            MainActivity.pendingText = "留着";
            ActivityController<MainActivity> running = launch(new Intent("com.eldavia.net.action." + c[0]));
            Bridge bridge = running.get().getBridge();
            assertEquals(1, bridge.getEvents().size());
            assertEquals("留着|||" + c[1] + "|", consumed(bridge));
            running.newIntent(new Intent("com.eldavia.net.action." + c[0]));
            assertEquals(2, bridge.getEvents().size());
            // The first consume emptied the text slot, so this consume carries only the route.
            // newIntent on a running activity added exactly one more event.
            assertEquals("|||" + c[1] + "|", consumed(bridge));
        }
    }

    @Test
    public void openedTextFileIsReadAsUtf8WithoutBomAndEmptyFileIsIgnored() throws Exception {
        File card = tmp.newFile("名片.txt");
        // The leading U+FEFF byte order mark must not appear in the text the page receives.
        Files.write(card.toPath(), "\uFEFF李四 13900000000".getBytes("UTF-8"));
        Bridge bridge = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(card), "text/plain")).get().getBridge();
        assertEquals(1, bridge.getEvents().size());
        assertEquals("李四 13900000000|名片.txt|file||", consumed(bridge));

        bridge = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(tmp.newFile("空.txt")), "text/plain"))
            .get().getBridge();
        // An empty file produces no event and leaves nothing pending.
        assertEquals(0, bridge.getEvents().size());
        assertFalse(call(bridge, "FileOpen", "hasPending").optBoolean("has"));
    }

    @Test
    public void sharedImageIsCopiedToCacheAndCountsAsPending() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 7 };
        Bridge bridge = launch(share("card.png", png, "image/png")).get().getBridge();
        assertEquals(1, bridge.getEvents().size());
        assertTrue(call(bridge, "FileOpen", "hasPending").optBoolean("has"));
        JSObject r = call(bridge, "FileOpen", "consume");
        File copy = new File(r.optString("imagePath"));
        // The copy lands in the cache's "shared" folder and keeps every byte of the original.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared"), copy.getParentFile());
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
        assertEquals("分享的图片|image|", fields(r, "name", "kind"));
    }

    @Test
    public void sharedStreamThatIsNoImageIsReadAsFile() throws Exception {
        Bridge bridge = launch(share("notes.txt", "王五".getBytes("UTF-8"), "text/plain")).get().getBridge();
        // A stream whose type is not an image is read as text, under the provider's display name.
        assertEquals("王五|notes.txt|file||", consumed(bridge));
    }

    @Test
    public void consumeEmptiesEverySlot() throws Exception {
        ActivityController<MainActivity> running = launch(new Intent("com.eldavia.net.action.ADD"));
        // Three intents in turn fill the route, the image and the text slot. One consume returns
        // all three, and the next returns every key as an empty string rather than as a missing
        // key.
        running.newIntent(share("card.png", new byte[] { 1 }, "image/png"));
        running.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "赵六"));
        Bridge bridge = running.get().getBridge();
        JSObject first = call(bridge, "FileOpen", "consume");
        assertEquals("赵六|分享的文字|text|add|", fields(first, "text", "name", "kind", "route"));
        assertFalse(first.optString("imagePath").isEmpty());
        assertEquals("{\"text\":\"\",\"name\":\"\",\"kind\":\"\",\"imagePath\":\"\",\"route\":\"\"}",
            call(bridge, "FileOpen", "consume").toString());
        assertFalse(call(bridge, "FileOpen", "hasPending").optBoolean("has"));
    }

    @Test
    public void manifestRoutesSharesAndViewsToMainActivity() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent[] intents = {
            new Intent(Intent.ACTION_SEND).setType("image/png"),
            new Intent(Intent.ACTION_SEND).setType("text/plain"),
            new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://sender/a.txt"), "text/plain"),
        };
        for (Intent intent : intents) {
            assertEquals(intent.toString(), MainActivity.class.getName(),
                pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }
}
