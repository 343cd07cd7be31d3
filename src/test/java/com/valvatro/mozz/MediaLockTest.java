/*
 * Robolectric tests for locking files picked from the media store: checked cells in the picture
 * and video grids, and Uris shared with the app in single or multiple send intents. The setup
 * registers MediaStoreProvider with three pictures and two videos in DCIM, all holding the logo's
 * PNG bytes. Each test checks the results on disk and in the lock database. lockedPaths and
 * assertLocked are package-level so the other test classes reuse them.
 */
package com.valvatro.mozz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.valvatro.mozz.database.DBFileSaveHelper;
import com.valvatro.mozz.database.FileMetaDataVO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaLockTest {

    private MediaStoreProvider media;
    private byte[] pictureBytes;

    @Before
    public void phoneWithMedia() throws Exception {
        Phone.newProcess();
        // Files added to images and videos become rows in order; content Uri id N matches list
        // index N-1, so images/media/2 is images.get(1).
        media = MediaStoreProvider.register();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        pictureBytes = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
        for (int i = 0; i < 3; i++) {
            media.images.add(Files.write(new File(dcim, "photo" + i + ".png").toPath(), pictureBytes).toFile());
        }
        for (int i = 0; i < 2; i++) {
            // The videos hold the PNG bytes too; the tests compare only bytes and names.
            media.videos.add(Files.write(new File(dcim, "clip" + i + ".mp4").toPath(), pictureBytes).toFile());
        }
    }

    static List<String> lockedPaths() {
        List<String> paths = new ArrayList<String>();
        for (FileMetaDataVO file : new DBFileSaveHelper(RuntimeEnvironment.getApplication()).getAllFiles()) {
            // The database keeps the original path, not the .lck name.
            paths.add(file.getFilePath());
        }
        return paths;
    }

    // The file is NAME.lck with its bytes shifted by one, and listed as locked.
    static void assertLocked(File file, byte[] original) throws Exception {
        assertFalse(file.exists());
        byte[] locked = Files.readAllBytes(Paths.get(file.getPath() + ".lck"));
        // Every original byte must be one higher, with wrap, e.g. 0xFF stored as 0x00; bytes past
        // the original length are not checked.
        for (int i = 0; i < original.length; i++) {
            assertEquals((byte) (original[i] + 1), locked[i]);
        }
        assertTrue(lockedPaths().contains(file.getPath()));
    }

    private static Bitmap thumbnail(GridView grid, int position) {
        // Child index equals position only while the grid shows from its first row, as it does
        // with these few files.
        ImageView cell = (ImageView) grid.getChildAt(position).findViewById(R.id.thumbImage);
        return ((BitmapDrawable) cell.getDrawable()).getBitmap();
    }

    private void lockInGrid(String action, int... checked) throws Exception {
        ActivityController<IlockCustomImageGalleryActivity> controller = Phone.controller(new Intent(action));
        IlockCustomImageGalleryActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.PhoneImageGrid);
        // the thumbnails come from the fetcher's thread
        for (int i = 0; i < 100 && thumbnail(grid, 0) == null; i++) {
            // Up to 100 rounds of 50 ms: the real sleep lets the fetcher's thread work, and idling
            // the main looper delivers its message to the gallery's handler.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The provider hands out one shared bitmap, so the cell must show that very object.
        assertSame(media.thumbnail, thumbnail(grid, 0));
        for (int position : checked) {
            // A real click toggles the box and fires the listener that records it as selected.
            grid.getChildAt(position).findViewById(R.id.itemCheckBox).performClick();
        }
        activity.findViewById(R.id.selectBtn).performClick();
        assertTrue(activity.isFinishing());
        // Running onDestroy stops the fetcher and closes the cursor before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void locksCheckedPictures() throws Exception {
        // Checking cells 0 and 2 locks those two pictures and leaves picture 1 as it was.
        lockInGrid("com.valvatro.mozz.IlockCustomImageGalleryActivity", 0, 2);
        assertLocked(media.images.get(0), pictureBytes);
        assertLocked(media.images.get(2), pictureBytes);
        assertArrayEquals(pictureBytes, Files.readAllBytes(media.images.get(1).toPath()));
        assertEquals(2, lockedPaths().size());
    }

    @Test
    public void leavesAPictureWhoseLockedNameIsTaken() throws Exception {
        // A folder under the .lck name makes the lock fail, so the error toast is the latest one
        // and the database stays empty.
        new File(media.images.get(0).getPath() + ".lck").mkdir();
        lockInGrid("com.valvatro.mozz.IlockCustomImageGalleryActivity", 0);
        assertEquals("An error occured while encrypting this file.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(pictureBytes, Files.readAllBytes(media.images.get(0).toPath()));
        assertTrue(lockedPaths().isEmpty());
    }

    @Test
    public void locksCheckedVideos() throws Exception {
        lockInGrid("com.valvatro.mozz.IlockCustomVideoGalleryActivity", 1);
        assertLocked(media.videos.get(1), pictureBytes);
        assertArrayEquals(pictureBytes, Files.readAllBytes(media.videos.get(0).toPath()));
        assertEquals(1, lockedPaths().size());
    }

    @Test
    public void locksSharedFiles() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
        // The share activity finishes on its own after locking.
        assertTrue(Phone.start(send).isFinishing());
        assertLocked(media.images.get(1), pictureBytes);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(media.images.get(1).getPath()));

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse("content://media/external/images/media/1"));
        uris.add(Uri.parse("content://media/external/video/media/2"));
        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        assertTrue(Phone.start(sendMultiple).isFinishing());
        assertLocked(media.images.get(0), pictureBytes);
        assertLocked(media.videos.get(1), pictureBytes);
        assertEquals(3, lockedPaths().size());
    }

    @Test
    public void reportsSharedFilesThatCannotBeLocked() throws Exception {
        // a picture whose folder is gone, one whose locked name is taken, and a Uri whose row is gone
        media.images.add(new File(Environment.getExternalStorageDirectory(), "gone/photo.png"));
        new File(media.images.get(2).getPath() + ".lck").mkdir();
        // Id 9 has no row; ids 4 and 3 are the picture in the missing folder and the picture whose
        // .lck name is taken, while id 1 locks normally.
        Uri removed = Uri.parse("content://media/external/images/media/9");
        // A single send of a missing row ends with the encrypt error toast.
        Phone.start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, removed));
        assertEquals("An error occured while encrypting this file.", ShadowToast.getTextOfLatestToast());

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(removed);
        uris.add(Uri.parse("content://media/external/images/media/4"));
        uris.add(Uri.parse("content://media/external/images/media/3"));
        uris.add(Uri.parse("content://media/external/images/media/1"));
        // Of the four Uris only id 1 locks; the failures leave picture 2's bytes as they were and
        // still end with the error toast.
        Phone.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertLocked(media.images.get(0), pictureBytes);
        assertArrayEquals(pictureBytes, Files.readAllBytes(media.images.get(2).toPath()));
        assertEquals(1, lockedPaths().size());
        assertEquals("An error occured while encrypting this file.", ShadowToast.getTextOfLatestToast());
    }
}
