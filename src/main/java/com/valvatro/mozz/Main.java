/*
 * Entry activity that locks files shared to it, or otherwise waits briefly and opens the Welcome
 * screen. For each shared content URI, the path is resolved through the media provider and checked
 * to lie under external storage. The file is then recorded in the database, with a thumbnail for
 * images, its leading bytes are shifted by one, and it is renamed with a .lck suffix, after which
 * the media scanner is pointed at the old name. All byte steps share one pattern: read up to a
 * fixed count from offset 0, add a delta to every byte, and write back from offset 0, so a delta
 * of -1 undoes a delta of +1.
 */
package com.valvatro.mozz;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.valvatro.mozz.database.DBFileSaveHelper;
import com.valvatro.mozz.database.FileMetaDataVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Main extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The hidden directory is assigned to the shared static on Utils before any intent is
        // handled; the result of mkdirs is only printed, never checked.
        Utils.ILOCK_MOZZ_DIR=new File(Environment.getExternalStorageDirectory()+File.separator+".ilockmozz"+File.separator);
        if(!Utils.ILOCK_MOZZ_DIR.exists()){
            System.out.println(Utils.ILOCK_MOZZ_DIR.mkdirs());
        }
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        // A single shared item is locked with isRefresh true, so its own success toast shows, and
        // the activity finishes on both success and failure.
        if(Intent.ACTION_SEND.equals(action)){
            if(extras.containsKey(Intent.EXTRA_STREAM)){
                try {
                // Get resource path from intent callee
                Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                System.out.println(uri.getPath());
                System.out.println(uri.toString());
                startEncryptFile(convertMediaUriToPath(uri), true);
                finish();
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), e.toString());
                    Toast.makeText(this, "An error occured while encrypting this file.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }else if(extras.containsKey(Intent.EXTRA_TEXT)){
                
            }
        }else if(Intent.ACTION_SEND_MULTIPLE.equals(action)){
            if(extras.containsKey(Intent.EXTRA_STREAM)){
                try {
                // Each file is passed isRefresh false to suppress per-file success toasts. A
                // failure inside the loop is caught there, so the remaining files are still
                // processed.
                ArrayList<Uri> uris=extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                // Starts true, and &= keeps it false once any file fails, so the summary toast
                // appears only when every file succeeded.
                boolean allEncrypted=true;
                for (int i = 0; i < uris.size(); i++) {
                    try {
                        allEncrypted &= startEncryptFile(convertMediaUriToPath(uris.get(i)), false);
                    } catch (Exception e) {
                        Log.e(this.getClass().getName(), e.toString());
                        Toast.makeText(this, "An error occured while encrypting this file.", Toast.LENGTH_SHORT).show();
                        allEncrypted=false;
                    }
                }
                if(allEncrypted){
                    Toast.makeText(this, "File encrypted successfully.", Toast.LENGTH_SHORT).show();
                }
                // finish runs after every file has been tried; the outer catch covers a list that
                // cannot be read, and it also finishes.
                finish();
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), e.toString());
                    finish();
                }
            }else if(extras.containsKey(Intent.EXTRA_TEXT)){
                
            }
        }else{
        
        // With no share action, a background thread sleeps 3000 ms and then starts the Welcome
        // activity by its action string; this activity is not finished here.
        Thread thread=new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("com.valvatro.mozz.Welcome");
                startActivity(intent);
            }
        });
        thread.start();
        }
    }
    
    /**
     * Stores the file's path and, for names ending in .jpg, .jpeg, .png, .gif or .bmp in any
     * letter case, a cached thumbnail path. The thumbnail is skipped when decoding returns null.
     * It is called before the bytes are shifted, so the decode sees the unchanged image.
     */
    private void saveFileToStore(File selectedFile) {
        DBFileSaveHelper dbFileSaveHelper=new DBFileSaveHelper(this);
        dbFileSaveHelper.open();
        FileMetaDataVO fileMetaDataVO=new FileMetaDataVO();
        fileMetaDataVO.setFilePath(selectedFile.getPath());
        
        boolean isImage=false;
        if(selectedFile.getPath().toLowerCase().endsWith(".jpg")){
            isImage=true;
        }else if(selectedFile.getPath().toLowerCase().endsWith(".jpeg")){
            isImage=true;
        }else if(selectedFile.getPath().toLowerCase().endsWith(".png")){
            isImage=true;
        }else if(selectedFile.getPath().toLowerCase().endsWith(".gif")){
            isImage=true;
        }else if(selectedFile.getPath().toLowerCase().endsWith(".bmp")){
            isImage=true;
        }
        
        if(isImage){
            Bitmap bmp = readSizeImage(selectedFile);
            if (bmp != null) {
                fileMetaDataVO.setThumbImagePath(Utils.storeImageCache(bmp));
            }
        }
        
        fileMetaDataVO.setIsImage(isImage?FileMetaDataVO.IS_IMAGE:FileMetaDataVO.IS_NOT_IMAGE);
        dbFileSaveHelper.addFileMetaDataVO(fileMetaDataVO);
        dbFileSaveHelper.close();
    }
    
    /**
     * Decodes the whole file and scales it to exactly 150 by 120 pixels without keeping the aspect
     * ratio: a 600x480 image gets factors 0.25 and 0.25, while a 300x600 image gets 0.5 and 0.2.
     * Any exception or OutOfMemoryError leaves the result null.
     */
    private Bitmap readSizeImage(File selectedFile) {
        Bitmap bm = null;
        try {
            FileInputStream fis = new FileInputStream(selectedFile);
            Bitmap icon = BitmapFactory.decodeStream(fis);
            fis.close();
            int width = icon.getWidth();
            int height = icon.getHeight();
            int newWidth = 150;
            int newHeight = 120;
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            Matrix bMatrix = new Matrix();
            bMatrix.postScale(scaleWidth, scaleHeight);
            bm = Bitmap.createBitmap(icon, 0, 0, width, height, bMatrix, true);
        } catch (OutOfMemoryError er) {
            er.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Prints the external mini thumbnails: first a comma-separated header of column names, then
     * one line per row. The loop stops by checking isLast rather than relying on moveToNext
     * returning false.
     */
    public void printThumbnails() {
        Uri ur = MediaStore.Images.Thumbnails.getContentUri("external");
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(
                this.getContentResolver(), ur,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
        int count = cursor.getColumnCount();
        for (int i = 0; i < count; i++) {
            System.out.print(cursor.getColumnName(i) + ",");
        }
        System.out.println("");
        boolean hasRow = cursor.moveToFirst();
        while (hasRow) {
            for (int i = 0; i < count; i++) {
                System.out.print(cursor.getString(i) + ",");
            }
            System.out.println("");
            if (cursor.isLast()) {
                break;
            } else {
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * For every external thumbnail row, finds the image row whose _ID equals the thumbnail's
     * IMAGE_ID and prints its fields. imageFinalId keeps the _ID of the last image found. After
     * the loops, that single media row is deleted; if no image was found, the delete targets
     * _ID=-1.
     */
    private void getAllImageThumbnails() {
        final String[] THUMBNAIL_COLS = {
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.KIND };

        final String[] IMAGE_COLS = new String[] {
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.MINI_THUMB_MAGIC,
                  MediaStore.Images.Media.DISPLAY_NAME,
                  MediaStore.Images.Media.TITLE,MediaStore.Images.Media._ID
        };
        
        Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        Cursor c = managedQuery(thumbUri, THUMBNAIL_COLS, null, null,
                null);
        int imageFinalId=-1;
        if (c.moveToFirst()) {
            do {
                System.out.println("THUMB: "+c.getInt(c
                        .getColumnIndex(MediaStore.Images.Thumbnails._ID)));
                int imageId = c.getInt(c
                        .getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                System.out.println("THUMB: " + imageId);
                System.out.println("THUMB: "+c.getInt(c
                        .getColumnIndex(MediaStore.Images.Thumbnails.KIND)));

                Uri imageurl = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // The selection is built by concatenating the integer id, so no selection
                // arguments are passed.
                Cursor c1 = managedQuery(imageurl, IMAGE_COLS, MediaStore.Images.Media._ID+"="+imageId, null, null);
                if(c1.moveToFirst()){
                    do{
                        imageFinalId=c1.getInt(c1.getColumnIndex(MediaStore.Images.Media._ID));
                        System.out.println("THUMBIMAGE: "+imageFinalId);
                        System.out.println("THUMBIMAGE: "+c1.getString(c1
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                        System.out.println("THUMBIMAGE: "+c1.getString(c1
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_ID)));
                        System.out.println("THUMBIMAGE: "+c1.getString(c1
                                .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
                        System.out.println("THUMBIMAGE: "+c1.getString(c1
                                .getColumnIndex(MediaStore.Images.Media.DESCRIPTION)));
                        System.out.println("THUMBIMAGE: "+c1.getString(c1
                                .getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC)));
                        System.out.println("THUMBIMAGE: "+c1.getString(c1
                                .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                        System.out.println("THUMBIMAGE: "+c1.getString(c1
                                .getColumnIndex(MediaStore.Images.Media.TITLE)));
                    }while(c1.moveToNext());
                }
                c1.close();
            } while (c.moveToNext());
        }
        c.close();
        System.out.println("THUMBDELETE "+this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID+"="+imageFinalId, null));
    }
    
    /**
     * Resolves a content URI to a file path by reading the DATA column of the first row.
     * getColumnIndexOrThrow throws if that column is absent, and both callers treat this as an
     * encryption failure.
     */
    private String convertMediaUriToPath(Uri uri) {
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }
    
    /**
     * Returns true only when the file was recorded, shifted and renamed. Any exception produces a
     * failure toast and false, which the multi-share loop folds into allEncrypted. isRefresh only
     * decides whether the success toast is shown.
     */
    private boolean startEncryptFile(String absolutePath,boolean isRefresh){
        try {
            File selectedFile = new File(absolutePath);
            // only files on the phone's storage are locked
            if(!selectedFile.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath()+File.separator)){
                throw new IOException("Not on external storage: "+absolutePath);
            }
            String fileName=selectedFile.getName();
            // encryptFile seeks to offset 0 itself, so the pointer position of this freshly opened
            // read-write handle does not matter.
            RandomAccessFile raf = new RandomAccessFile(selectedFile, "rw");
            // The record is written before the bytes change, so the thumbnail is decoded from the
            // original image.
            saveFileToStore(selectedFile);
            encryptFile(raf);
            raf.close();
            // The rename runs only after the shifted bytes are written and the handle is closed.
            // If it fails, the original name is still valid, so the file can be reopened under it.
            if(!selectedFile.renameTo(new File(selectedFile.getPath()+ ".lck"))){
                // undo the shift and the record, so that the file stays as it was
                raf = new RandomAccessFile(selectedFile, "rw");
                byte[] readBytes = getBytes(raf);
                changeBytes(readBytes, -1);
                writeBytes(raf, readBytes);
                raf.close();
                DBFileSaveHelper dbFileSaveHelper=new DBFileSaveHelper(this);
                dbFileSaveHelper.open();
                dbFileSaveHelper.removeFileMetaDataVO(selectedFile.getPath());
                dbFileSaveHelper.close();
                throw new IOException("Cannot rename "+selectedFile);
            }
            // Uses the name captured before the rename, so the scan targets the path that no
            // longer exists.
            removeFileFromMediaStore(fileName, selectedFile.getParent());
            if(isRefresh){
                Toast.makeText(this, "File encrypted successfully.", Toast.LENGTH_SHORT).show();
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(this, "An error occured while encrypting this file.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Adds +1 to the leading bytes of the open file in place; the file length never changes.
     */
    private void encryptFile(RandomAccessFile raf) throws FileNotFoundException, IOException {
        byte[] readBytes = getBytes(raf);
        // ******change the bytes*********
        changeBytes(readBytes, 1);
        writeBytes(raf, readBytes);
    }
    
    
    /**
     * Overwrites the same leading bytes that getBytes read from offset 0, so everything past
     * ENCODE_BYTES is left as it was.
     */
    private void writeBytes(RandomAccessFile raf, byte[] readBytes) throws FileNotFoundException, IOException {
        // Set the pointer to the first byte
        raf.seek(0);
        // Write back.
        raf.write(readBytes);
    }

    /**
     * Adds toChange to each byte with Java byte wraparound: 0x7F plus 1 gives 0x80 (127 to -128),
     * and 0xFF plus 1 gives 0x00. Adding -1 maps each value back exactly.
     */
    private void changeBytes(byte[] readBytes, int toChange) {
        for (int i = 0; i < readBytes.length; i++) {
            readBytes[i] += toChange;
        }
    }

    private byte[] getBytes(RandomAccessFile raf) throws FileNotFoundException, IOException {
        // Set the pointer to the first byte
        raf.seek(0);
        // Read at most the first 1024 bytes
        long totalFileSize = raf.length();
        byte[] readBytes = null;
        // The buffer length is the file size capped at FileSystemActivity.ENCODE_BYTES; a 300-byte
        // file gives 300 bytes when the cap is larger, and an empty file gives an empty array.
        if (totalFileSize > FileSystemActivity.ENCODE_BYTES) {
            readBytes = new byte[FileSystemActivity.ENCODE_BYTES];
        } else {
            // This cast cannot overflow, because the branch runs only when the size does not
            // exceed ENCODE_BYTES, which is an int.
            readBytes = new byte[(int) totalFileSize];
        }
        raf.read(readBytes);
        return readBytes;
    }
    
    /************************************************************************************************************
     *                      ******** ADDITIONAL UNIT FUNCTIONS *********
     */
    
    private void removeFileFromMediaStore(String fileName,String filePath) {
        // Exceptions from the scan request are only printed, so a failed scan never turns a
        // completed lock into a failure.
        try {
            // the scanner drops the file, which is gone under its name
            MediaScannerConnection.scanFile(this, new String[] { new File(filePath, fileName).getPath() }, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
