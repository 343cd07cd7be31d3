/*
 * Carried in a Bundle from a media store fetcher to the gallery's handler, which stores the bitmap
 * at index id of its thumbnail array.
 */
package com.valvatro.mozz;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One thumbnail loaded by a media store fetcher: the grid position it belongs to, the file's path
 * and the bitmap. It travels only inside this process, so the bitmap is not serialized.
 */
public class ImageBitmapVO implements Serializable {
    private transient Bitmap bitmap;
    /**
     * The gallery reads this as a grid position, the index it queued with the fetcher.
     */
    private int id;
    private String path;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
