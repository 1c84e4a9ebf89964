/*
 * Drives each plugin of a launched MainActivity through its bridge, as the page would.
 * FilesProvider plays MediaStore and a picking app, and TablesProvider plays the contacts and call
 * log databases. Each call passes string options and is then answered wherever the plugin waits on
 * the system: a permission dialog, a document picker or the main looper. The resolved or rejected
 * result is checked afterwards. Permissions start ungranted and are granted through the
 * application shadow only where a test needs them.
 */
package com.eldavia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.eldavia.net.MainActivityTest.fields;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh activity per test gives fresh plugin instances and a fresh bridge, so pending
        // calls do not carry over between tests.
        activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    private PluginCall call(String plugin, String method, String... keysAndValues) {
        JSObject options = new JSObject();
        // Arguments pair up as key then value. An odd count makes the last key read past the array
        // and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) options.put(keysAndValues[i], keysAndValues[i + 1]);
        return activity.getBridge().callPluginMethod(plugin, method, options);
    }

    private void answer(String permission, boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Confirms that the plugin asked for exactly this one permission before the answer is
        // given.
        assertArrayEquals(new String[] { permission }, request.requestedPermissions);
        // Granting on the shadow is what makes later permission checks report granted; the result
        // intent below only delivers the dialog's answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Delivered as the system's permission dialog answers, which ends the request in flight.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // The answer uses the request code the request was made under, so it reaches the plugin
        // that asked.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
            Activity.RESULT_OK, answer);
    }

    @Test
    public void saveWritesIntoDownloadsThroughMediaStore() throws Exception {
        File media = tmp.newFolder();
        FilesProvider.register("media", media);
        // bytes is 6 because each of the two characters takes three bytes in UTF-8. fallback is
        // absent and therefore prints as null.
        JSObject r = call("FileIO", "save", "fileName", "名片.txt", "text", "人脉").getResolved();
        assertEquals("true|下载/人脉/名片.txt|6|null|", fields(r, "ok", "path", "bytes", "fallback"));
        // The insert placed the file under Download and the subfolder inside the media root, which
        // shows that RELATIVE_PATH and DISPLAY_NAME arrived as expected.
        assertEquals("人脉", Files.readString(new File(media, "Download/人脉/名片.txt").toPath()));
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(r.optString("uri")))) {
            assertEquals("人脉", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void saveFallsBackWhenMediaStoreFailsAndNeverWritesOutsideItsFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File docs = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "人脉导出");
        // Registering "media" over a plain file makes every insert fail, which forces each save
        // below off the MediaStore path.
        FilesProvider.register("media", tmp.newFile());

        // A name that steps up a folder is refused. No file appears in public Downloads or beside
        // the documents fallback folder.
        JSObject r = call("FileIO", "save", "fileName", "../x.txt", "text", "x").getResolved();
        assertEquals("false|", fields(r, "ok"));
        assertFalse(new File(downloads, "x.txt").exists() || new File(docs.getParentFile(), "x.txt").exists());

        // With MediaStore failing, the file goes straight into public Downloads under the
        // subfolder. The reported path stays the same, there is no fallback flag, and one UTF-8
        // character counts as 3 bytes.
        r = call("FileIO", "save", "fileName", "a.txt", "text", "甲").getResolved();
        assertEquals("true|下载/人脉/a.txt|3|null|", fields(r, "ok", "path", "bytes", "fallback"));
        assertEquals("甲", Files.readString(new File(downloads, "人脉/a.txt").toPath()));

        File folder = new File(downloads, "人脉");
        new File(folder, "a.txt").delete();
        // A plain file now sits where the subfolder was, which blocks that write. The save
        // therefore falls back to the app's documents folder, reports its absolute path, and sets
        // fallback to true.
        assertTrue(folder.delete() && folder.createNewFile());
        r = call("FileIO", "save", "fileName", "b.txt", "text", "乙").getResolved();
        assertEquals("true|" + new File(docs, "b.txt").getAbsolutePath() + "|true|", fields(r, "ok", "path", "fallback"));
        assertEquals("乙", Files.readString(new File(docs, "b.txt").toPath()));
    }

    @Test
    public void pickReadsThePickedFileAndRejectsCancelOrTooLarge() throws Exception {
        Uri sender = FilesProvider.register("sender", tmp.getRoot());
        Files.write(tmp.newFile("card.bin").toPath(), new byte[] { 'h', 'i', (byte) 0xff });
        try (RandomAccessFile big = new RandomAccessFile(tmp.newFile("big.txt"), "rw")) {
            // 20 × 1024 × 1024 + 1 = 20971521 bytes, one byte past the limit that the error
            // message names.
            big.setLength(20L * 1024 * 1024 + 1);
        }
        PluginCall[] calls = new PluginCall[3];
        // Each pick starts an ACTION_OPEN_DOCUMENT picker. The three rounds answer it with a small
        // file, a cancel and the oversized file, in that order.
        for (int i = 0; i < 3; i++) {
            calls[i] = call("FileIO", "pick");
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            Intent picked = new Intent().setData(Uri.withAppendedPath(sender, i == 0 ? "card.bin" : "big.txt"));
            // Only round 1 (i == 1) answers RESULT_CANCELED, and that call rejects with
            // "cancelled" even though its data names a file.
            shadowOf(activity).receiveResult(picker, i == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        }
        // The bytes h, i and 0xff give size 3. In the text, 0xff is not valid UTF-8 and so becomes
        // U+FFFD. In base64 the same bytes give aGn/.
        assertEquals("true|card.bin|3|hi\uFFFD|aGn/|", fields(calls[0].getResolved(), "ok", "name", "size", "text", "base64"));
        assertEquals("cancelled", calls[1].getRejected());
        // An oversized file resolves with ok false and an error; unlike a cancel, it is not a
        // rejection.
        assertEquals("false|文件太大（20971521 字节），超过 20MB 上限|", fields(calls[2].getResolved(), "ok", "error"));
    }

    @Test
    public void detectTextReadsACardThroughTesseractAndRejectsBadInput() throws Exception {
        BufferedImage img = new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font("WenQuanYi Zen Hei", Font.PLAIN, 48));
        // The two lines are drawn in black on white at 48 points, and the test expects them back
        // in this order.
        g.drawString("张伟", 40, 80);
        g.drawString("13812345678", 40, 160);
        File card = tmp.newFile("card.png");
        ImageIO.write(img, "png", card);
        Files.write(tmp.newFile("bad.png").toPath(), new byte[] { 1, 2, 3 });

        PluginCall read = call("TextRecognition", "detectText", "filename", card.getPath());
        PluginCall unreadable = call("TextRecognition", "detectText", "filename", Uri.fromFile(new File(tmp.getRoot(), "bad.png")).toString());
        // Both calls stay pending until the main looper is idled, so their results are read only
        // after this line.
        shadowOf(Looper.getMainLooper()).idle();
        // All whitespace is removed before comparing, so only the characters and their order must
        // match.
        assertEquals("张伟13812345678", read.getResolved().optString("text").replaceAll("\\s", ""));
        assertTrue(unreadable.getRejected().startsWith("识别失败："));
        assertEquals("缺少图片路径", call("TextRecognition", "detectText").getRejected());
        // A missing filename and a nonexistent path both reject before any recognition, each with
        // its own message prefix.
        assertTrue(call("TextRecognition", "detectText", "filename", "/no/such.png").getRejected().startsWith("读取图片失败："));
    }

    @Test
    public void permissionIsAskedThenDeniedOrGrantedForContactsAndCallLog() {
        for (String[] p : new String[][] { { "Contacts2", Manifest.permission.READ_CONTACTS }, { "CallLog", Manifest.permission.READ_CALL_LOG } }) {
            // Before any request the state is "prompt", and read refuses instead of asking.
            assertEquals("prompt", call(p[0], "checkPermission").getResolved().optString("state"));
            assertTrue(call(p[0], "read").getRejected().startsWith("未授权"));
            PluginCall ask = call(p[0], "requestPermission");
            // Denying still resolves the pending request call, with state "denied".
            answer(p[1], false);
            assertEquals("denied", ask.getResolved().optString("state"));
            assertEquals("denied", call(p[0], "checkPermission").getResolved().optString("state"));
            // A second request after the denial is answered too, this time by granting.
            ask = call(p[0], "requestPermission");
            answer(p[1], true);
            assertEquals("granted", ask.getResolved().optString("state"));
            assertEquals("granted", call(p[0], "checkPermission").getResolved().optString("state"));
        }
    }

    private void contacts() {
        // The tables are named after the uri paths Contacts2 queries; for example, data_phones
        // serves /data/phones. The rows include an empty phone, a second phone for one contact,
        // phone rows with no contact_id, a contact with no phone, a blank name, organizations with
        // blank or null titles, one organization for an unknown contact, and an email row.
        TablesProvider.register("com.android.contacts",
            "CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT)",
            "INSERT INTO contacts VALUES (1, '张三'), (2, '李四'), (3, '王五'), (4, ' ')",
            "CREATE TABLE data_phones(_id INTEGER PRIMARY KEY, contact_id TEXT, display_name TEXT, data1 TEXT)",
            "INSERT INTO data_phones(contact_id, display_name, data1) VALUES (1, '张三', ''), (1, '张三', '13800000001'),"
                + " (2, '李四', '13900000001'), (2, '李四（旧）', '13900000002'), (NULL, '赵六', '100'), (NULL, '', NULL)",
            "CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id TEXT, mimetype TEXT, data1 TEXT, data4 TEXT)",
            "INSERT INTO data(contact_id, mimetype, data1, data4) VALUES (1, 'vnd.android.cursor.item/organization', '甲公司', '经理'),"
                + " (1, 'vnd.android.cursor.item/organization', '', ' '), (2, 'vnd.android.cursor.item/organization', '乙公司', NULL),"
                + " (9, 'vnd.android.cursor.item/organization', '丙公司', '总监'), (3, 'vnd.android.cursor.item/email_v2', 'w@x.cn', NULL)");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void contactsReadMergesPhonesNameOnlyContactsAndCompanies() throws Exception {
        contacts();
        JSObject r = call("Contacts2", "read").getResolved();
        // In the expected list, each contact keeps its first non-empty phone and first filled
        // organization. A null title is left out. The phone row with no contact_id is kept under
        // its own name, and the contact without phones appears last with phone "". The blank-named
        // contact and the row with an empty name and null number do not appear.
        assertEquals("[{\"name\":\"张三\",\"phone\":\"13800000001\",\"company\":\"甲公司\",\"title\":\"经理\"},"
            + "{\"name\":\"李四\",\"phone\":\"13900000001\",\"company\":\"乙公司\"},"
            + "{\"name\":\"赵六\",\"phone\":\"100\"},{\"name\":\"王五\",\"phone\":\"\"}]", r.getJSONArray("contacts").toString());
        assertEquals(4, r.getInt("count"));
        // contactRows, phoneRows and orgRows count the rows read: 4 contacts, 6 phone rows, and 4
        // of the 5 data rows, since the email row is not an organization.
        assertEquals("{\"contactRows\":4,\"phoneRows\":6,\"phoneContacts\":4,\"nameOnlyAdded\":1,\"orgRows\":4}",
            r.getJSONObject("stats").toString());
    }

    @Test
    public void contactsDebugResolvesItsFields() {
        contacts();
        JSObject r = call("Contacts2", "debug").getResolved();
        // rawContactsCount and simRows expect -1, and no table was created for either of them.
        assertEquals("true|35|4|-1|6|-1|true|",
            fields(r, "permGranted", "sdk", "contactsCount", "rawContactsCount", "phoneCount", "simRows", "contactsAppEnabled"));
        // On Android the user id is the uid divided by the per-user uid range of 100000.
        assertEquals(r.optInt("uid") / 100000, r.optInt("userId"));
    }

    @Test
    public void callLogReadsCallsNewestFirst() throws Exception {
        // The authority call_log with table calls matches CallLog.Calls.CONTENT_URI, and the
        // column names match the Calls constants the plugin projects.
        TablesProvider.register("call_log",
            "CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)",
            "INSERT INTO calls(number, name, type, date, duration) VALUES ('100', NULL, 3, 1000, 0),"
                + " ('13800000001', '张三', 1, 3000, 65), ('13900000001', '李四', 2, 2000, 5)");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        JSObject r = call("CallLog", "read").getResolved();
        // The rows come back sorted by date descending (3000, 2000, 1000), and the NULL name
        // returns as an empty string.
        assertEquals("[{\"number\":\"13800000001\",\"name\":\"张三\",\"type\":1,\"date\":3000,\"duration\":65},"
            + "{\"number\":\"13900000001\",\"name\":\"李四\",\"type\":2,\"date\":2000,\"duration\":5},"
            + "{\"number\":\"100\",\"name\":\"\",\"type\":3,\"date\":1000,\"duration\":0}]", r.getJSONArray("calls").toString());
        assertEquals(3, r.getInt("count"));
    }

    @Test
    public void settingsOpensThisAppsDetailsPage() {
        PluginCall open = call("Settings", "open");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is a package: uri built from this app's own package name.
        assertEquals("package:com.eldavia.net", started.getDataString());
        assertNotNull(open.getResolved());
        // checkActivities(true) makes starting an activity that nothing resolves throw, so the
        // second open takes the reject path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(call("Settings", "open").getRejected().startsWith("无法打开系统设置："));
    }
}
