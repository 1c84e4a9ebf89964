/*
 * Exposes a contacts permission flow, a contact reader and a diagnostic probe to the web layer
 * through Capacitor. read builds one JSObject per contact id in a single insertion-ordered map
 * over three passes: phone rows first, then name-only contacts from the Contacts table, then
 * company and title from Organization data rows. Each pass catches its own exception into a shared
 * stats object, so a failing query still yields partial results plus counters. read and debug both
 * count tables through countUri, which reports -1 when a table cannot be counted.
 */
package com.eldavia.net;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * 备用通讯录读取插件（Contacts2）
 *
 * 只请求最基础的几个简单列（contact_id / display_name / data1），
 * 再用联系人表和公司/职位数据补充结果。
 */
@CapacitorPlugin(
    name = "Contacts2",
    permissions = {
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
    }
)
public class Contacts2Plugin extends Plugin {

    // 单次查询的读取行数上限
    private static final int MAX_ROWS = 20000;

    // Reports the current state of the contacts alias in its string form without ever prompting
    // the user.
    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("state", getPermissionState("contacts").toString());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When permission is already granted this resolves at once with "granted", so no system
        // dialog appears; otherwise the call is parked and finished by permCallback.
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("state", "granted");
            call.resolve(ret);
            return;
        }
        requestPermissionForAlias("contacts", call, "permCallback");
    }

    // Runs after the system dialog closes and resolves with whatever state resulted, including
    // denial, rather than rejecting.
    @PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("state", getPermissionState("contacts").toString());
        call.resolve(ret);
    }

    // Rejects unless permission is granted. The map keyed by contact id is what merges rows across
    // the three passes, and its insertion order puts phone-pass contacts first, in name order,
    // followed by name-only contacts.
    @PluginMethod
    public void read(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("未授权读取通讯录");
            return;
        }

        ContentResolver cr = getContext().getContentResolver();
        // contactId -> JSObject{name, phone}
        Map<String, JSObject> map = new LinkedHashMap<>();
        JSObject stats = new JSObject();

        // 先诊断：ContactsContract.Contacts 表里有多少联系人
        stats.put("contactRows", countContacts(cr));

        // 1) 主查询：Phone.CONTENT_URI，只取最基础的 3 列
        int phoneRows = 0;
        Cursor cur = null;
        try {
            // The ascending sort by display name decides both the output order and which row
            // reaches the map first for a contact with several numbers.
            cur = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                },
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            );
            if (cur != null) {
                int idIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // The limit is tested after moveToNext, so at most MAX_ROWS phone rows are
                // processed and the rest are left unread.
                while (cur.moveToNext() && phoneRows < MAX_ROWS) {
                    phoneRows++;
                    // getColumnIndex returns -1 for a missing column, so each value falls back to
                    // null or an empty string instead of throwing.
                    String contactId = idIdx >= 0 ? cur.getString(idIdx) : null;
                    String name = nameIdx >= 0 ? cur.getString(nameIdx) : "";
                    String phone = phoneIdx >= 0 ? cur.getString(phoneIdx) : "";

                    // Rows without a contact id get a synthetic key such as "row12", which keeps
                    // them separate from each other and from ids matched in later passes.
                    String key = contactId != null ? contactId : ("row" + phoneRows);
                    JSObject existing = map.get(key);
                    if (existing == null) {
                        JSObject item = new JSObject();
                        item.put("name", name == null ? "" : name);
                        item.put("phone", phone == null ? "" : phone);
                        map.put(key, item);
                    } else {
                        // For a repeated contact id the first name stays, and the phone is
                        // replaced only while the stored one is blank. Example: rows for id 7 with
                        // numbers "", "123", "456" leave phone "123".
                        String curPhone = existing.getString("phone", "");
                        if ((curPhone == null || curPhone.trim().isEmpty())
                            && phone != null && !phone.trim().isEmpty()) {
                            existing.put("phone", phone);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The message goes into stats instead of rejecting, so the later passes still run on
            // whatever was collected.
            stats.put("phoneError", String.valueOf(e.getMessage()));
        } finally {
            if (cur != null) cur.close();
        }
        stats.put("phoneRows", phoneRows);
        // phoneContacts counts distinct keys, so it is smaller than phoneRows whenever contacts
        // have several numbers.
        stats.put("phoneContacts", map.size());

        // 2) 补充：ContactsContract.Contacts 表。
        //    表中有名字但还未收录的联系人都加进来（电话为空）。
        int nameOnlyAdded = 0;
        Cursor ccCur = null;
        try {
            Uri cc = ContactsContract.Contacts.CONTENT_URI;
            ccCur = cr.query(cc,
                new String[] { "_id", ContactsContract.Contacts.DISPLAY_NAME },
                null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (ccCur != null) {
                int idIdx = ccCur.getColumnIndex("_id");
                int nameIdx = ccCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                // Here the cap limits additions rather than rows scanned, so a table full of
                // already-known contacts is read to the end.
                while (ccCur.moveToNext() && nameOnlyAdded < MAX_ROWS) {
                    String contactId = idIdx >= 0 ? ccCur.getString(idIdx) : null;
                    String name = nameIdx >= 0 ? ccCur.getString(nameIdx) : "";
                    // Contacts with no id or a blank name are skipped, so every entry added by
                    // this pass has a visible name and an empty phone.
                    if (contactId == null || name == null || name.trim().isEmpty()) continue;
                    if (!map.containsKey(contactId)) {
                        JSObject item = new JSObject();
                        item.put("name", name);
                        item.put("phone", "");
                        map.put(contactId, item);
                        nameOnlyAdded++;
                    }
                }
            }
        } catch (Exception e) {
            stats.put("contactsError", String.valueOf(e.getMessage()));
        } finally {
            if (ccCur != null) ccCur.close();
        }
        stats.put("nameOnlyAdded", nameOnlyAdded);

        // 3) 补充：Organization（公司/职位）。只在已收录的联系人上回填。
        int orgRows = 0;
        Cursor orgCur = null;
        try {
            // The MIMETYPE selection with its bound argument keeps only organization rows from the
            // generic Data table.
            orgCur = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[] {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.DATA,
                    ContactsContract.CommonDataKinds.Organization.TITLE
                },
                ContactsContract.Data.MIMETYPE + "=?",
                new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE },
                null);
            if (orgCur != null) {
                int cIdx = orgCur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int oIdx = orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA);
                int tIdx = orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
                while (orgCur.moveToNext() && orgRows < MAX_ROWS) {
                    orgRows++;
                    String contactId = cIdx >= 0 ? orgCur.getString(cIdx) : null;
                    // Organization rows for contacts absent from the map are counted in orgRows
                    // but dropped, so this pass never adds entries.
                    if (contactId == null) continue;
                    JSObject existing = map.get(contactId);
                    if (existing == null) continue;
                    String org = oIdx >= 0 ? orgCur.getString(oIdx) : "";
                    String title = tIdx >= 0 ? orgCur.getString(tIdx) : "";
                    // Only non-blank values are written, and a later row for the same contact
                    // overwrites an earlier one, so the last non-blank company and title win.
                    if (org != null && !org.trim().isEmpty()) existing.put("company", org);
                    if (title != null && !title.trim().isEmpty()) existing.put("title", title);
                }
            }
        } catch (Exception e) {
            stats.put("orgError", String.valueOf(e.getMessage()));
        } finally {
            if (orgCur != null) orgCur.close();
        }
        stats.put("orgRows", orgRows);

        // 组装最终结果
        JSArray arr = new JSArray();
        // Entries whose name and phone are both blank, which only the phone pass can create, are
        // dropped, so count can be smaller than the map size.
        for (JSObject item : map.values()) {
            String name = item.getString("name", "");
            String phone = item.getString("phone", "");
            if ((name != null && !name.trim().isEmpty())
                || (phone != null && !phone.trim().isEmpty())) {
                arr.put(item);
            }
        }

        JSObject ret = new JSObject();
        ret.put("contacts", arr);
        ret.put("count", arr.length());
        ret.put("stats", stats);
        call.resolve(ret);
    }

    /**
     * 诊断接口：返回权限状态、当前用户 ID、各通讯录表的行数等信息。
     */
    @PluginMethod
    public void debug(PluginCall call) {
        // Each probe writes one key. The account, SIM and contacts-app probes swallow their own
        // errors, while anything else thrown rejects the whole call.
        JSObject ret = new JSObject();
        Context ctx = getContext();
        ContentResolver cr = ctx.getContentResolver();

        try {
            // 1) 当前进程运行在哪个 Android 用户 ID 下
            //    uid = userId * 100000 + appId。
            int uid = android.os.Process.myUid();
            ret.put("uid", uid);
            // Integer division drops the app id: uid 1010123 gives userId 10.
            ret.put("userId", uid / 100000);

            // 2) 真实权限状态
            boolean granted = ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
            ret.put("permGranted", granted);

            // 3) 系统版本与机型
            ret.put("sdk", Build.VERSION.SDK_INT);
            ret.put("device", Build.MANUFACTURER + " " + Build.MODEL);

            // 4) 各个表当前能看到的行数
            ret.put("contactsCount", countUri(cr, ContactsContract.Contacts.CONTENT_URI));
            ret.put("rawContactsCount", countUri(cr, ContactsContract.RawContacts.CONTENT_URI));
            ret.put("phoneCount", countUri(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
            ret.put("dataCount", countUri(cr, ContactsContract.Data.CONTENT_URI));

            // 5) 设备上的账户类型
            StringBuilder accountTypes = new StringBuilder();
            try {
                AccountManager am = AccountManager.get(ctx);
                Account[] accounts = am.getAccounts();
                // Account types are deduplicated in first-seen order and joined with commas; if
                // listing accounts throws, the string stays empty.
                LinkedHashSet<String> set = new LinkedHashSet<>();
                for (Account a : accounts) set.add(a.type);
                for (String t : set) {
                    if (accountTypes.length() > 0) accountTypes.append(",");
                    accountTypes.append(t);
                }
            } catch (Exception ignore) {}
            ret.put("accountTypes", accountTypes.toString());

            // 6) SIM 卡联系人行数（-1：无结果，-2：查询失败）
            int simRows = -2;
            Cursor cur = null;
            try {
                // A null projection asks for all columns only to count rows; -1 means no cursor
                // came back and -2 that the query threw.
                cur = cr.query(Uri.parse("content://icc/adn"), null, null, null, null);
                simRows = cur != null ? cur.getCount() : -1;
            } catch (Exception ex) {
                simRows = -2;
            } finally {
                if (cur != null) cur.close();
            }
            ret.put("simRows", simRows);

            // 7) “联系人”应用本身有没有被禁用
            boolean contactsEnabled = true;
            try {
                // The flag stays true if the lookup throws, so false is reported only for an
                // explicitly disabled state.
                contactsEnabled = ctx.getPackageManager()
                    .getApplicationEnabledSetting("com.android.contacts")
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            } catch (Exception ignore) {}
            ret.put("contactsAppEnabled", contactsEnabled);
        } catch (Exception e) {
            call.reject("诊断失败：" + e.getMessage());
            return;
        }

        call.resolve(ret);
    }

    // read stores this count as contactRows before its passes, for comparison with the rows
    // actually collected.
    private int countContacts(ContentResolver cr) {
        return countUri(cr, ContactsContract.Contacts.CONTENT_URI);
    }

    // Projects only _id and returns the cursor's row count, or -1 when the resolver returns null
    // or throws; callers cannot tell those two cases apart.
    private int countUri(ContentResolver cr, Uri uri) {
        int count = -1;
        Cursor cur = null;
        try {
            cur = cr.query(uri, new String[] { "_id" }, null, null, null);
            if (cur != null) count = cur.getCount();
        } catch (Exception ignore) {
            count = -1;
        } finally {
            if (cur != null) cur.close();
        }
        return count;
    }
}
