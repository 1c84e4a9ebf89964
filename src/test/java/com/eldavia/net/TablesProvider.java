/*
 * Serves rows from an in-memory SQLite database made for each provider instance. register runs the
 * given statements on the instance Robolectric installs for an authority. query maps the uri's
 * path to a table name and passes the caller's projection, selection, arguments and sort straight
 * to SQLite. insert, delete and update change nothing.
 */
package com.eldavia.net;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * A phone's provider of rows, such as contacts or calls: the uri's path names an SQLite table
 * ("/data/phones" is table data_phones), queried with the caller's projection, selection and order.
 */
public class TablesProvider extends ContentProvider {

    /**
     * create(null) gives an in-memory database that lives only as long as this provider.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** Registers the provider for the authority, with tables made and filled by the statements. */
    public static void register(String authority, String... statements) {
        TablesProvider provider = Robolectric.setupContentProvider(TablesProvider.class, authority);
        for (String sql : statements) provider.db.execSQL(sql);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The leading slash is dropped and the remaining slashes become underscores: /calls reads
        // table calls, and /data/phones reads data_phones. A table that does not exist makes
        // SQLite throw.
        String table = uri.getPath().substring(1).replace('/', '_');
        return db.query(table, projection, selection, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
