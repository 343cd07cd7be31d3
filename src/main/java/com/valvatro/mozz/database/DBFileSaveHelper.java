/*
 * Stores and reads per-file metadata rows (file path, thumbnail path, image flag) in one SQLite
 * table whose database file is kept in a hidden directory on external storage. The class's static
 * block sets and creates that directory before any instance exists, and the nested open helper
 * creates the table the first time the database is opened. Callers must call open() before adding
 * or removing rows, because those methods use the handle that open() stores. getAllFiles fetches
 * its own handle instead. Both insert and delete strip a leading "/mnt" from paths, so a path can
 * be deleted in either form.
 */
package com.valvatro.mozz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.valvatro.mozz.Utils;

import java.io.File;
import java.util.ArrayList;

public class DBFileSaveHelper {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_FILE_PATH = "filepath";
    public static final String KEY_THUMB_FILE_PATH = "thumbfilepath";
    public static final String KEY_IS_IMAGE = "isimage";
    private static final String DATABASE_TABLE = "filemetadatastore";
    /**
     * Only the file path is required; the thumbnail path and image flag columns accept null.
     */
    private static final String DATABASE_CREATE =
            "create table "
            + DATABASE_TABLE + " ( "
            + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + KEY_FILE_PATH + " text not null, " + KEY_THUMB_FILE_PATH + " text, " + KEY_IS_IMAGE + " text );";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "iLockmozz7";
    private final Context context;
    private DatabaseFileSystemHelper dBFileSystemHelper;
    private SQLiteDatabase db;

    public DBFileSaveHelper(Context ctx) {
        this.context = ctx;
        dBFileSystemHelper = new DatabaseFileSystemHelper(context);
    }

    private static class DatabaseFileSystemHelper extends SQLiteOpenHelper {
        DatabaseFileSystemHelper(Context context) {
            // The database name is a path built from the directory set in the static block, so the
            // database file is created inside that directory.
            super(context, Utils.ILOCK_MOZZ_DIR + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the database file does not exist yet, so the
            // table is created once.
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
    //---opens the database---
    public DBFileSaveHelper open() throws SQLException
    {
        // Stores the handle that addFileMetaDataVO and removeFileMetaDataVO use; calling either
        // before this fails because the field is still null.
        db = dBFileSystemHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close()
    {
        dBFileSystemHelper.close();
    }

    //---inserts a file's metadata into the database---
    public long addFileMetaDataVO(FileMetaDataVO fileMetaDataVO)
    {
        String filePath = fileMetaDataVO.getFilePath();
        // Only the leading "/mnt" is dropped: "/mnt/sdcard/a.jpg" becomes "/sdcard/a.jpg". The
        // caller's object is updated too, so it matches the stored path.
        if(filePath.startsWith("/mnt")){
            filePath = filePath.substring("/mnt".length());
        }
        fileMetaDataVO.setFilePath(filePath);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FILE_PATH, fileMetaDataVO.getFilePath());
        initialValues.put(KEY_THUMB_FILE_PATH, fileMetaDataVO.getThumbImagePath());
        initialValues.put(KEY_IS_IMAGE, fileMetaDataVO.getIsImage());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    //---deletes the metadata of a particular file---
    public long removeFileMetaDataVO(String path)
    {
        // Drops the leading "/mnt" as addFileMetaDataVO does, then matches the stored path exactly
        // and removes every matching row; returns the count.
        if(path.startsWith("/mnt")){
            path = path.substring("/mnt".length());
        }
        // The path is passed as a bound argument rather than joined into the SQL text.
        return db.delete(DATABASE_TABLE, KEY_FILE_PATH + "=" + "?", new String[] { path });
    }

    //---retrieves the metadata of all files---
    public ArrayList<FileMetaDataVO> getAllFiles()
    {
        ArrayList<FileMetaDataVO> fileMetaDataVOs = new ArrayList<FileMetaDataVO>();
        // Gets its own handle from the helper instead of the field, so this method works without a
        // prior open().
        SQLiteDatabase db = dBFileSystemHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_TABLE, new String[] { KEY_FILE_PATH,
                KEY_THUMB_FILE_PATH, KEY_IS_IMAGE}, null, null, null, null, null);
        // On an empty table moveToFirst returns false, so the loop is skipped and an empty list is
        // returned.
        boolean alreadyExist = cursor.moveToFirst();
        FileMetaDataVO fileMetaDataVO;
        while(alreadyExist) {
            fileMetaDataVO = new FileMetaDataVO();
            // Column indexes 0, 1 and 2 follow the order of the projection passed to query.
            fileMetaDataVO.setFilePath(cursor.getString(0));
            fileMetaDataVO.setThumbImagePath(cursor.getString(1));
            fileMetaDataVO.setIsImage(cursor.getString(2));
            fileMetaDataVOs.add(fileMetaDataVO);
            alreadyExist = cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return fileMetaDataVOs;
    }

    static {
        // Runs when the class is first loaded, which is before the constructor builds the helper,
        // so the directory is already set when the helper reads it. The result of mkdirs is only
        // printed, and construction goes on even if the directory could not be made.
        Utils.ILOCK_MOZZ_DIR = new File(Environment.getExternalStorageDirectory() + File.separator + ".ilockmozz"
                + File.separator);
        if(!Utils.ILOCK_MOZZ_DIR.exists()){
            boolean created = Utils.ILOCK_MOZZ_DIR.mkdirs();
            System.out.println(created);
        } }
}
