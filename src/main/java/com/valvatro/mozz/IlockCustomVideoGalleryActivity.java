/*
 * Reuses the gallery grid for videos by overriding only the hooks: the video table, its own layout
 * and the video fetcher, whose queue and stop calls still come from the base class's getView and
 * onDestroy.
 */
package com.valvatro.mozz;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

/**
 * Shows the phone's videos in the grid of IlockCustomImageGalleryActivity; the checked ones are
 * locked.
 */
public class IlockCustomVideoGalleryActivity extends IlockCustomImageGalleryActivity {

    @Override
    protected Uri getMediaUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.customvideogallery;
    }

    @Override
    protected void startFetcher(Cursor cursor, Handler handler) {
        // Same order as the base class: the handler is set first, then the cursor is handed over.
        MediaStoreVideoFetcher fetcher = MediaStoreVideoFetcher.getInstance();
        fetcher.setHandler(handler);
        fetcher.init(cursor, this);
    }

    @Override
    protected void fetchThumbnail(int position) {
        MediaStoreVideoFetcher.getInstance().addId(position);
    }

    @Override
    protected void stopFetcher() {
        MediaStoreVideoFetcher.getInstance().stopThread(false);
    }
}
