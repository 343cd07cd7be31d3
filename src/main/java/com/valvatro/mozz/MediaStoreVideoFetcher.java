/*
 * Process-wide singleton worker that turns requested video cursor positions into micro thumbnails
 * for a UI handler. init stores the cursor and starts a thread that loops while isRunning, always
 * serving the position at index 0, the one added last. For each position it reads _ID and DATA and
 * posts a message with what 200 and an ImageBitmapVO under DATA. Videos whose path matches a
 * locked record get the app logo instead. Unlike the image worker, a position leaves the queue
 * only in the finally block.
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

public class MediaStoreVideoFetcher implements Runnable {

    private static MediaStoreVideoFetcher mediaStoreVideoFetcher;
    private Cursor videocursor;
    private Context context;
    /**
     * Queue of cursor positions; addId puts new ones at index 0, so later requests are served
     * before earlier ones.
     */
    private Vector<Integer> ids = new Vector<Integer>();
    private volatile boolean isRunning = false;
    private Handler handler;

    public static MediaStoreVideoFetcher getInstance() {
        if (mediaStoreVideoFetcher == null) {
            mediaStoreVideoFetcher = new MediaStoreVideoFetcher();
        }
        return mediaStoreVideoFetcher;
    }

    /**
     * Each call starts another thread over the shared fields, and the locked-file list is read
     * anew when that thread begins.
     */
    public void init(Cursor videocursor, Context context) {
        this.context = context;
        this.videocursor = videocursor;
        isRunning = true;
        Thread thread = new Thread(this);
        thread.start();
    }
    
    public void stopThread(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public void addId(int id) {
        ids.insertElementAt(id, 0);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Kept outside the loop so the finally block can see it. Idle passes set it to -1, so the
        // finally block does not remove the previously handled position a second time.
        int id=0;
        DBFileSaveHelper dbFileSaveHelper=new DBFileSaveHelper(context);
        ArrayList<FileMetaDataVO> encryptedFiles=dbFileSaveHelper.getAllFiles();
        while (isRunning) {
            try {
                // continue still runs the finally block, which removes -1 while the queue is idle.
                if (ids.size() == 0) {
                    id = -1;
                    Thread.sleep(5);
                    continue;
                }
                int video_column_index = videocursor
                        .getColumnIndex(MediaStore.Video.Media._ID);
                // The position stays queued while it is processed and is removed in finally, even
                // when an exception is thrown, so a failing position is not retried.
                id = ids.get(0);
                videocursor.moveToPosition(id);
                int videoId = videocursor.getInt(video_column_index);
                int dataColumnIndex = videocursor
                        .getColumnIndex(MediaStore.Video.Media.DATA);
                
                final Bitmap mbitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        context.getContentResolver(), videoId,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
                
                String path = videocursor.getString(dataColumnIndex);
                // Strips a leading /mnt so the path matches the stored form, for example
                // /mnt/sdcard/v.mp4 becomes /sdcard/v.mp4.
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
                // Locked videos get the logo; the real thumbnail is still fetched beforehand but
                // is not used.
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
            }finally{
                ids.removeElement(id);
            }
        }
    }
    
    public boolean isThreadRunning() {
        return isRunning;
    }
}
