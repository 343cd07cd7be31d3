/*
 * Lists every media store entry of one kind in a grid of checkable thumbnails and locks the
 * checked files when the select button is pressed. onCreate copies all file paths out of a cursor,
 * then hands the cursor to a background fetcher that loads thumbnails on demand. getView queues a
 * position the first time it is drawn, and the handler stores each loaded bitmap and redraws the
 * grid. The protected hooks choose the media table, layout and fetcher, so a subclass can swap
 * them while the grid and locking stay here; stopFetcher must run before the cursor is closed.
 */
package com.valvatro.mozz;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Shows the phone's pictures from the media store in a grid; the checked ones are locked.
 * IlockCustomVideoGalleryActivity does the same for videos.
 */
public class IlockCustomImageGalleryActivity extends Activity {

    /**
     * Kept open for the activity's whole life because the fetcher reads rows from it; closed only
     * in onDestroy.
     */
    private Cursor cursor;
    /**
     * Path of each cursor row, indexed by grid position, so neither the grid nor the select button
     * needs the cursor.
     */
    private String[] paths;
    /**
     * Loaded thumbnails by position; an entry stays null until the fetcher delivers it, and a null
     * is drawn as an empty cell and passed as such to the lock call.
     */
    private Bitmap[] thumbnails;
    /**
     * Set the first time a position is drawn so its thumbnail is queued only once, even though
     * every redraw calls getView again.
     */
    private boolean[] requested;
    /**
     * Checkbox state per position, held here rather than in the views because the grid recycles
     * cell views across positions.
     */
    private boolean[] selected;
    private ImageAdapter imageAdapter;

    /**
     * Created with the activity on the main thread, so messages posted from the fetcher's thread
     * are handled on the main thread, where the arrays and the adapter may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 200 are taken; the VO's id is the grid position, so it
            // indexes the thumbnail array directly, and the redraw makes getView set the new
            // bitmap.
            if (msg.what == 200) {
                ImageBitmapVO imageBitmapVO = (ImageBitmapVO) msg.getData().getSerializable("DATA");
                thumbnails[imageBitmapVO.getId()] = imageBitmapVO.getBitmap();
                imageAdapter.notifyDataSetChanged();
            }
        }
    };

    protected Uri getMediaUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * The layout must hold the PhoneImageGrid grid and the selectBtn button that onCreate looks
     * up.
     */
    protected int getLayoutId() {
        return R.layout.customgallery;
    }

    /**
     * Gives the shared fetcher the handler that receives its thumbnails and the cursor it reads
     * rows from; called once, after the paths have been copied.
     */
    protected void startFetcher(Cursor cursor, Handler handler) {
        MediaStoreImageFetcher fetcher = MediaStoreImageFetcher.getInstance();
        fetcher.setHandler(handler);
        fetcher.init(cursor, this);
    }

    /**
     * Queues one grid position; the fetcher later posts that position's thumbnail to the handler.
     */
    protected void fetchThumbnail(int position) {
        MediaStoreImageFetcher.getInstance().addId(position);
    }

    protected void stopFetcher() {
        MediaStoreImageFetcher.getInstance().stopThread(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // All rows of the chosen table, with only the id and file path columns, in the provider's
        // default order; row i becomes grid position i.
        cursor = getContentResolver().query(getMediaUri(),
                new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA }, null, null, null);
        paths = new String[cursor.getCount()];
        int dataColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        // moveToPosition returns false past the last row, ending the loop at the count; an empty
        // table leaves every array empty and the grid blank.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            paths[i] = cursor.getString(dataColumnIndex);
        }
        thumbnails = new Bitmap[paths.length];
        requested = new boolean[paths.length];
        selected = new boolean[paths.length];
        // From here on only the fetcher's thread moves the cursor.
        startFetcher(cursor, handler);

        imageAdapter = new ImageAdapter();
        ((GridView) findViewById(R.id.PhoneImageGrid)).setAdapter(imageAdapter);

        findViewById(R.id.selectBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // lockedCount counts attempts, not successes; failed records whether any attempt
                // returned false.
                int lockedCount = 0;
                boolean failed = false;
                for (int i = 0; i < paths.length; i++) {
                    if (selected[i]) {
                        // Each checked file is locked with whatever thumbnail has arrived so far,
                        // possibly null; a failure does not stop the remaining files.
                        failed |= !Utils.startEncryptFile(paths[i], false, IlockCustomImageGalleryActivity.this, thumbnails[i]);
                        lockedCount++;
                    }
                }
                // Example: positions 0 and 2 checked and both locked gives lockedCount 2 and
                // failed false, so the toast shows; if either fails, or nothing was checked, no
                // success toast is shown.
                if (lockedCount > 0 && !failed) {
                    Toast.makeText(IlockCustomImageGalleryActivity.this, "File encrypted successfully.", Toast.LENGTH_SHORT).show();
                }
                // The activity closes whether or not anything was locked.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs ahead of cursor.close(), so the fetcher's thread is told to stop before its cursor
        // goes away.
        stopFetcher();
        cursor.close();
    }

    private class ImageAdapter extends BaseAdapter {

        /**
         * One listener serves every checkbox; it reads the position from the view's tag, which
         * getView resets on each reuse, so a recycled checkbox writes to the position it now
         * shows.
         */
        private View.OnClickListener checkListener = new View.OnClickListener() {
            public void onClick(View v) {
                selected[(Integer) v.getTag()] = ((CheckBox) v).isChecked();
            }
        };

        public int getCount() {
            return paths.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps its old picture and check mark until the calls below overwrite
            // them; a null thumbnail clears the picture.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.galleryitem, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.thumbImage)).setImageBitmap(thumbnails[position]);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
            // Tag and checked state are reset on every call because convertView may come from
            // another position; setChecked does not fire the click listener, so it never writes
            // back into selected.
            checkBox.setTag(position);
            checkBox.setChecked(selected[position]);
            checkBox.setOnClickListener(checkListener);
            // Only the first draw of a position queues a fetch; the redraw the handler triggers
            // finds requested set and queues nothing more.
            if (!requested[position]) {
                requested[position] = true;
                fetchThumbnail(position);
            }
            return convertView;
        }
    }
}
