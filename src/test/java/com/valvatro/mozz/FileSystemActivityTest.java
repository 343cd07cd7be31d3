/*
 * Robolectric tests that drive FileSystemActivity through its list. The setup writes a folder tree
 * holding a subfolder, a PNG, a text file and a video, then starts the activity. Tests find rows
 * by their listed name, click them and press buttons, then check the files on disk, the lock
 * database through MediaLockTest's helpers, the media scanner record and toasts. Rows are rebuilt
 * from the adapter for every check, so each assertion sees the list as it stands after the last
 * action.
 */
package com.valvatro.mozz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatro.mozz.database.DBFileSaveHelper;
import com.valvatro.mozz.database.FileMetaDataVO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileSystemActivityTest {

    private static final Intent START = new Intent("com.valvatro.mozz.FileSystemActivity");

    private FileSystemActivity browser;
    private File tree;
    private File picture;
    private byte[] pictureBytes;

    @Before
    public void folderTree() throws Exception {
        // Runs first in each setup, before any file is written or activity started.
        Phone.newProcess();
        // The tree sits under a folder named sdcard, so its path holds /sdcard, unlike the folder
        // refusesToLockElsewhere uses.
        tree = new File(Environment.getExternalStorageDirectory(), "sdcard/tree");
        new File(tree, "sub").mkdirs();
        picture = new File(tree, "a.png");
        // A real PNG: locksAPicture expects a thumbnail file to exist after locking it.
        pictureBytes = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
        Files.write(picture.toPath(), pictureBytes);
        Files.write(new File(tree, "b.txt").toPath(), "notes".getBytes());
        // Only this file's name matters: its extension picks the video icon and the launch type.
        Files.write(new File(tree, "c.mp4").toPath(), new byte[2000]);
        browser = Phone.start(START);
    }

    // Goes down from the root folder to the given one, a folder at a time.
    private void openFolder(File folder) {
        // Dropping the leading slash avoids an empty first name; for /a/b the clicks are a/ then
        // b/, since folders are listed with a trailing slash.
        for (String name : folder.getPath().substring(1).split("/")) {
            click(name + "/");
        }
        assertEquals(folder.getPath() + "/", shownFolder());
    }

    private String shownFolder() {
        return ((TextView) browser.findViewById(R.id.filePathView)).getText().toString();
    }

    private List<String> listed() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            names.add((String) browser.getListAdapter().getItem(i));
        }
        return names;
    }

    /**
     * Builds a fresh view for the name's position with no recycled view, failing with the whole
     * listing when the name is absent.
     */
    private View row(String name) {
        ListView list = browser.getListView();
        int position = listed().indexOf(name);
        if (position < 0) {
            fail(name + " is not listed in " + listed());
        }
        return list.getAdapter().getView(position, null, list);
    }

    private void click(String name) {
        int position = listed().indexOf(name);
        // The position doubles as the item id.
        browser.getListView().performItemClick(row(name), position, position);
    }

    private int icon(String name) {
        // The icon is the background drawable; its shadow reports the resource id it was created
        // from.
        return shadowOf(row(name).findViewById(R.id.icon).getBackground()).getCreatedFromResId();
    }

    private boolean enabled(int buttonId) {
        return browser.findViewById(buttonId).isEnabled();
    }

    @Test
    public void browsesFoldersAndReopensWhereItExited() throws Exception {
        openFolder(tree);
        // Folders come before files: sub/ is listed ahead of a.png.
        assertEquals(Arrays.asList("sub/", "a.png", "b.txt", "c.mp4"), listed());
        assertEquals(R.drawable.folder, icon("sub/"));
        assertEquals(R.drawable.images, icon("a.png"));
        assertEquals(R.drawable.text, icon("b.txt"));
        assertEquals(R.drawable.videos, icon("c.mp4"));

        click("sub/");
        assertEquals(tree.getPath() + "/sub/", shownFolder());
        // The up button and the back key both go to the parent folder instead of leaving the
        // activity.
        browser.findViewById(R.id.upButton).performClick();
        assertEquals(tree.getPath() + "/", shownFolder());
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(tree.getParent() + "/", shownFolder());

        click("tree/");
        // Exit finishes the activity; the new instance opens in the tree folder it left, with the
        // up button enabled there.
        browser.findViewById(R.id.exitButton).performClick();
        assertTrue(browser.isFinishing());
        browser = Phone.start(START);
        assertEquals(tree.getPath() + "/", shownFolder());
        assertTrue(enabled(R.id.upButton));
    }

    @Test
    public void locksAPicture() throws Exception {
        openFolder(tree);
        click("a.png");
        // A plain file can be locked or launched but not unlocked.
        assertTrue(enabled(R.id.encryptButton) && enabled(R.id.launchButton) && !enabled(R.id.decryptButton));
        browser.findViewById(R.id.encryptButton).performClick();

        MediaLockTest.assertLocked(picture, pictureBytes);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getPath()));
        // The lock adds one database row, marked as an image, whose thumbnail path names a file on
        // disk.
        FileMetaDataVO row = new DBFileSaveHelper(browser).getAllFiles().get(0);
        assertEquals(FileMetaDataVO.IS_IMAGE, row.getIsImage());
        assertTrue(new File(row.getThumbImagePath()).isFile());
        // The list is refreshed and shows the locked name with the lock icon.
        assertEquals(R.drawable.iconlock, icon("a.png.lck"));
    }

    @Test
    public void refusesToLockElsewhere() throws Exception {
        File elsewhere = new File(Environment.getExternalStorageDirectory(), "other");
        elsewhere.mkdirs();
        File file = new File(elsewhere, "b.txt");
        Files.write(file.toPath(), "notes".getBytes());
        openFolder(elsewhere);
        click("b.txt");
        browser.findViewById(R.id.encryptButton).performClick();
        assertEquals("Only files from either /sdcard or /extSdCard can be locked.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals("notes".getBytes(), Files.readAllBytes(file.toPath()));
        assertTrue(MediaLockTest.lockedPaths().isEmpty());
    }

    @Test
    public void unlocksALockedFile() throws Exception {
        // Locked directly, before the folder is opened, so the listing already shows a.png.lck.
        Utils.startEncryptFile(picture.getPath(), false, browser, null);
        openFolder(tree);
        click("a.png.lck");
        // For a .lck file only unlock is enabled.
        assertTrue(enabled(R.id.decryptButton) && !enabled(R.id.encryptButton) && !enabled(R.id.launchButton));
        // Clearing the scanner record shows that the path recorded below comes from the unlock,
        // not the earlier lock.
        ShadowMediaScannerConnection.reset();
        browser.findViewById(R.id.decryptButton).performClick();

        assertArrayEquals(pictureBytes, Files.readAllBytes(picture.toPath()));
        assertFalse(new File(picture.getPath() + ".lck").exists());
        assertTrue(MediaLockTest.lockedPaths().isEmpty());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getPath()));
    }

    @Test
    public void lockAndUnlockLeaveTheFileWhenItsNameIsTaken() throws Exception {
        File notes = new File(tree, "b.txt");
        Utils.startEncryptFile(notes.getPath(), false, browser, null);
        // Kept to show that the failed unlock leaves the locked bytes as they were.
        byte[] lockedNotes = Files.readAllBytes(Paths.get(notes.getPath() + ".lck"));
        // folders hold the names that lock and unlock rename to
        new File(tree, "a.png.lck").mkdir();
        notes.mkdir();
        openFolder(tree);

        click("a.png");
        browser.findViewById(R.id.encryptButton).performClick();
        // The lock fails with a toast, the picture keeps its bytes, and the database still lists
        // only b.txt.
        assertEquals("An error occured while encrypting this file.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(pictureBytes, Files.readAllBytes(picture.toPath()));
        assertEquals(Arrays.asList(notes.getPath()), MediaLockTest.lockedPaths());

        click("b.txt.lck");
        browser.findViewById(R.id.decryptButton).performClick();
        assertEquals("An error occured while decrypting this file.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(lockedNotes, Files.readAllBytes(Paths.get(notes.getPath() + ".lck")));
    }

    @Test
    public void launchesAFileWithItsType() throws Exception {
        openFolder(tree);
        click("c.mp4");
        browser.findViewById(R.id.launchButton).performClick();
        // The launch sends ACTION_VIEW with the file's Uri and the type taken from its extension.
        Intent view = Phone.nextIntent(1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(tree, "c.mp4")), view.getData());
        assertEquals("video/mp4", view.getType());
    }
}
