/*
 * Process-wide singleton worker that turns requested image cursor positions into thumbnails for a
 * UI handler. After setHandler and init with the image cursor, a background thread loops while
 * isRunning. Each pass takes the most recently added position, reads that row's _ID and DATA, and
 * posts a message with what 200 and an ImageBitmapVO stored under the key DATA. Files whose path
 * matches a stored locked record get the app logo instead of their thumbnail. stopThread(false)
 * ends the loop.
 */
package com.valvatro.mozz;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.valvatro.mozz.database.DBFileSaveHelper;
import com.valvatro.mozz.database.FileMetaDataVO;

import java.util.ArrayList;
import java.util.Vector;

public class MediaStoreImageFetcher implements Runnable {

    private static MediaStoreImageFetcher mediaStoreImageFetcher;
    private Cursor imagecursor;
    private Context context;
    /**
     * Holds cursor positions, not media IDs. Vector's synchronized methods let one thread add
     * positions while the worker removes them.
     */
    private Vector<Integer> ids = new Vector<Integer>();
    private volatile boolean isRunning = false;
    private Handler handler;

    /**
     * Creates the instance on the first call; later calls return the same object with its queue,
     * cursor and handler.
     */
    public static MediaStoreImageFetcher getInstance() {
        if (mediaStoreImageFetcher == null) {
            mediaStoreImageFetcher = new MediaStoreImageFetcher();
        }
        return mediaStoreImageFetcher;
    }

    /**
     * Every call starts a new thread that reads the shared fields, so calling it while a worker is
     * running gives two loops over the same queue.
     */
    public void init(Cursor imagecursor, Context context) {
        this.context = context;
        this.imagecursor = imagecursor;
        isRunning = true;
        Thread thread = new Thread(this);
        thread.start();
    }
    
    public void stopThread(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Inserts at index 0, and the worker also reads index 0, so the newest request is served
     * first.
     */
    public void addId(int id) {
        ids.insertElementAt(id, 0);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        DBFileSaveHelper dbFileSaveHelper=new DBFileSaveHelper(context);
        // Locked records are read once, when the thread starts; files locked later are shown as
        // locked only after a new thread is started.
        ArrayList<FileMetaDataVO> encryptedFiles=dbFileSaveHelper.getAllFiles();
        while (isRunning) {
            try {
                // Polls every 5 ms while the queue is empty.
                if (ids.size() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int image_column_index = imagecursor
                        .getColumnIndex(MediaStore.Images.Media._ID);
                int id = ids.get(0);
                // Removal is by value and drops the first match, which is the position just read
                // from index 0. It happens before the thumbnail work, so a position that fails is
                // not retried.
                ids.removeElement(id);
                imagecursor.moveToPosition(id);
                int imageId = imagecursor.getInt(image_column_index);
                int dataColumnIndex = imagecursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                
                final Bitmap mbitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        context.getContentResolver(), imageId,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
                String path = imagecursor.getString(dataColumnIndex);
                // Strips a leading /mnt so that /mnt/sdcard/a.jpg is compared as /sdcard/a.jpg
                // against the stored paths.
                if (path.startsWith("/mnt")) {
                    path = path.substring("/mnt".length());
                }
                boolean isLocked=false;
                for (FileMetaDataVO fileMetaDataVO : encryptedFiles) {
                    if(fileMetaDataVO.getFilePath().equals(path)){
                        isLocked=true;
                        break;
                    }
                }
                
                Bundle bundle = new Bundle();
                ImageBitmapVO imageBitmapVO = new ImageBitmapVO();
                if(isLocked){
                    Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.logo);
                    imageBitmapVO.setBitmap(icon);
                }else{
                    imageBitmapVO.setBitmap(mbitmap);
                }
                imageBitmapVO.setId(id);
                imageBitmapVO.setPath(path);
                bundle.putSerializable("DATA", imageBitmapVO);
                Message message = Message.obtain();
                message.what = 200;
                message.setData(bundle);
                message.setTarget(handler);
                message.sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean isThreadRunning() {
        return isRunning;
    }
}
