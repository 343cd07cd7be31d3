/*
 * Fakes media queries for tests. register installs it under the "media" authority and gives its
 * fixed 96×96 bitmap to the MediaStore shadow. Tests fill the public images and videos lists, and
 * query turns the list that a Uri's path selects into rows of id and path. Ids count from 1 in
 * list order. Writes, deletes and type lookups change nothing.
 */
package com.valvatro.mozz;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * The phone's media store, the host's part: pictures and videos over real files, by the
 * "media" authority's content Uris (content://media/external/images/media[/ID]). Robolectric's
 * own MediaStore shadow gives the thumbnails.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * A file's list position plus one is its _id, so removing or reordering entries changes ids
     * that earlier queries gave out.
     */
    public final List<File> images = new ArrayList<File>();
    public final List<File> videos = new ArrayList<File>();
    public final Bitmap thumbnail = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);

    public static MediaStoreProvider register() {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaStore.setStubBitmapForThumbnails(provider.thumbnail);
        return provider;
    }

    private List<File> files(Uri uri) {
        // Any path containing "/video/" selects videos; every other path, audio or unknown ones
        // included, falls back to images.
        return uri.getPath().contains("/video/") ? videos : images;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored: the columns are always _id and _data,
        // in list order.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
        List<File> files = files(uri);
        for (int i = 0; i < files.size(); i++) {
            // A Uri ending in "media" lists every file; otherwise the last segment is parsed as an
            // id, e.g. .../images/media/2 matches only i = 1, the second file. parseId runs only
            // when the list is non-empty.
            if (uri.getLastPathSegment().equals("media") || ContentUris.parseId(uri) == i + 1) {
                cursor.addRow(new Object[] { i + 1, files.get(i).getPath() });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored, so the lists change only when a test edits them directly.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
