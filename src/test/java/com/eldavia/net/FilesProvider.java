/*
 * A test content provider that maps a content uri's path onto a file beneath one root folder.
 * register installs it under an authority through Robolectric and sets the root, which every other
 * method reads, so register must run before any use. query, getType and openFile describe and open
 * existing files. insert creates an empty file at RELATIVE_PATH/DISPLAY_NAME and returns its uri,
 * and delete removes a file.
 */
package com.eldavia.net;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Another app's small provider, as on a phone: it serves the files under one folder as
 * content://authority/path, with their type, name and size, and, like MediaStore, takes a new file
 * by insert (DISPLAY_NAME under RELATIVE_PATH).
 */
public class FilesProvider extends ContentProvider {

    private File root;

    public static Uri register(String authority, File root) {
        // The root is set on the instance Robolectric has already created, after onCreate has run,
        // so onCreate cannot use it.
        Robolectric.setupContentProvider(FilesProvider.class, authority).root = root;
        return Uri.parse("content://" + authority);
    }

    private File file(Uri uri) {
        return new File(root, uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The type is guessed only from the last segment's extension: a .png name gives image/png,
        // and an unknown extension gives null.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // There is always exactly one row, even for a missing file, whose length then reads as 0.
        c.addRow(new Object[] { file(uri).getName(), file(uri).length() });
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
            + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        try {
            File f = new File(root, path);
            f.getParentFile().mkdirs();
            // createNewFile returns false for an existing file, so inserting the same name twice
            // fails. When root is a plain file, the parent folders cannot be made and creation
            // throws. Both cases surface as IllegalStateException.
            if (!f.createNewFile()) throw new IOException("cannot create " + f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return uri.buildUpon().path(path).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
