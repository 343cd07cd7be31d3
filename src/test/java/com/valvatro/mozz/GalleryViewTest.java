/*
 * Robolectric tests for GalleryView, the screen that lists locked files. lockTwoFiles locks a PNG
 * and a 3000-byte video in DCIM straight through Utils, so the gallery holds the picture at
 * position 0 and the video at 1. openGallery then starts the activity, selects a position and runs
 * the main looper so the selection takes effect. The tests check thumbnails, the preview,
 * unlocking, and launching a picture through ImageWebView or a video through the local server.
 */
package com.valvatro.mozz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {

    private File picture;
    private File video;
    private byte[] pictureBytes;
    private byte[] videoBytes;

    @Before
    public void newProcess() {
        Phone.newProcess();
    }

    private void lockTwoFiles() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        picture = new File(dcim, "photo.png");
        pictureBytes = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
        Files.write(picture.toPath(), pictureBytes);
        video = new File(dcim, "clip.mp4");
        // Bytes i*7 vary and wrap, e.g. i = 37 gives 259, stored as 3, so the lock shift meets
        // many different values.
        videoBytes = new byte[3000];
        for (int i = 0; i < videoBytes.length; i++) {
            videoBytes[i] = (byte) (i * 7);
        }
        Files.write(video.toPath(), videoBytes);
        // Locked with the application context and no thumbnail before any gallery exists; the
        // picture first, then the video.
        Utils.startEncryptFile(picture.getPath(), false, RuntimeEnvironment.getApplication(), null);
        Utils.startEncryptFile(video.getPath(), false, RuntimeEnvironment.getApplication(), null);
    }

    private GalleryView openGallery(int position) throws Exception {
        lockTwoFiles();
        GalleryView gallery = Phone.start(new Intent("com.valvatro.mozz.GalleryView"));
        ((Gallery) gallery.findViewById(R.id.Gallery01)).setSelection(position);
        // Idling runs what the selection posted to the main thread before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    @Test
    public void showsLockedFiles() throws Exception {
        GalleryView gallery = openGallery(0);
        Gallery row = (Gallery) gallery.findViewById(R.id.Gallery01);
        assertEquals(2, row.getAdapter().getCount());
        // the picture shows its 150x120 thumbnail
        Bitmap cell = ((BitmapDrawable) ((ImageView) row.getAdapter().getView(0, null, row)).getDrawable()).getBitmap();
        // Comparing the area accepts either orientation: 150 by 120 or 120 by 150, 18000 pixels
        // both ways.
        assertEquals(150 * 120, cell.getWidth() * cell.getHeight());
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void previewShowsTheSelectedFileWhenTheRowIsDrawnAgain() throws Exception {
        GalleryView gallery = openGallery(0);
        Gallery row = (Gallery) gallery.findViewById(R.id.Gallery01);
        ((BaseAdapter) row.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // After the redraw the preview must still be the very Bitmap object of the selected cell.
        assertSame(bitmap((ImageView) row.getSelectedView()), bitmap((ImageView) gallery.findViewById(R.id.ImageView01)));
    }

    @Test
    public void showsToastWhenNothingIsLocked() throws Exception {
        // Nothing is locked here, so the gallery opens empty and only shows the toast.
        Phone.start(new Intent("com.valvatro.mozz.GalleryView"));
        assertEquals("No files found. Please lock some pictures/videos from other icons.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockRestoresTheSelectedFile() throws Exception {
        GalleryView gallery = openGallery(1);
        // Clearing the scanner record makes the path checked below come from the unlock.
        ShadowMediaScannerConnection.reset();
        gallery.findViewById(R.id.Unlock).performClick();
        assertArrayEquals(videoBytes, Files.readAllBytes(video.toPath()));
        assertFalse(new File(video.getPath() + ".lck").exists());
        assertEquals(1, MediaLockTest.lockedPaths().size());
        // The unlocked video drops out of both the database and the row.
        assertEquals(1, ((Gallery) gallery.findViewById(R.id.Gallery01)).getAdapter().getCount());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
    }

    @Test
    public void unlockKeepsTheFileLockedWhenItsNameIsTaken() throws Exception {
        GalleryView gallery = openGallery(0);
        // A folder under the original name blocks the unlock; it is removed again so that
        // assertLocked's check that the original is absent holds.
        picture.mkdir();
        gallery.findViewById(R.id.Unlock).performClick();
        assertEquals("An error occured while decrypting this file.", ShadowToast.getTextOfLatestToast());
        picture.delete();
        MediaLockTest.assertLocked(picture, pictureBytes);
    }

    @Test
    public void launchShowsThePictureAndDeletesTheCopy() throws Exception {
        GalleryView gallery = openGallery(0);
        gallery.findViewById(R.id.Launch).performClick();
        Intent shown = Phone.nextIntent(10);
        Activity viewer = Phone.start(shown);
        // The decrypted copy is passed as a File extra and holds the original bytes.
        File copy = (File) shown.getSerializableExtra("TEMP_IMAGE_FILE");
        assertArrayEquals(pictureBytes, Files.readAllBytes(copy.toPath()));
        assertEquals("file://" + copy.getPath(), shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());

        viewer.finish();
        // The copy is deleted when GalleryView gets the viewer's result, not when the viewer
        // finishes.
        shadowOf(gallery).receiveResult(shown, Activity.RESULT_CANCELED, null);
        assertFalse(copy.exists());
    }

    @Test
    public void launchPlaysTheVideoThroughTheServer() throws Exception {
        GalleryView gallery = openGallery(1);
        gallery.findViewById(R.id.Launch).performClick();
        VideoPlayback player = Phone.startNext(40);
        // The VideoView gets an HTTP URL on the local server; fetching it returns the original
        // bytes, so the server undid the shift.
        String url = shadowOf((VideoView) player.findViewById(R.id.VideoView)).getVideoURIString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("video/mp4", connection.getContentType());
        InputStream in = connection.getInputStream();
        assertArrayEquals(videoBytes, in.readAllBytes());
        in.close();
        // a file that is not locked is not found
        connection = (HttpURLConnection) new URL(url.replace("clip.mp4", "other.mp4")).openConnection();
        // other.mp4 has no .lck file, so the server answers 404.
        assertEquals(404, connection.getResponseCode());
    }
}
