/*
 * Plain holder for one metadata row: file path, thumbnail path and image flag. The two constants
 * give string values for the flag, but setIsImage accepts any string.
 */
package com.valvatro.mozz.database;

public class FileMetaDataVO {
    public static final String IS_IMAGE = "IS_IMAGE";
    public static final String IS_NOT_IMAGE = "IS_NOT_IMAGE";
    private String filePath;
    private String isImage;
    /**
     * The thumbnail path starts as an empty string rather than null until it is set.
     */
    private String thumbImagePath = "";

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getIsImage() {
        return isImage;
    }

    public String getThumbImagePath() {
        return thumbImagePath;
    }

    public void setThumbImagePath(String thumbImagePath) {
        this.thumbImagePath = thumbImagePath;
    }

    public void setIsImage(String isImage) {
        this.isImage = isImage;
    }
}
