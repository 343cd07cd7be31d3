/*
 * Keeps a path string in a SQLite database file separate from the password store, with the same
 * open, insert, delete and read cycle. The constructor only builds the helper, and open() must be
 * called before insertPath, deletePath or getPath, since all three use the db field it assigns.
 * close() releases the helper's connection, after which the stored db reference is no longer
 * usable.
 */
package com.valvatro.mozz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBFileSystemAdapter{

     public static final String KEY_ROWID = "_id";
     public static final String KEY_FILESYSTEM = "filesystem";

     private static final String DATABASE_NAME = "iLock2";
     private static final String DATABASE_TABLE = "filesystemstore";
     private static final int DATABASE_VERSION = 1;

     /**
      * The single filesystem column forbids nulls, so insertPath(null) makes insert fail and
      * return -1 instead of storing a row.
      */
     private static final String DATABASE_CREATE =
             "create table " + DATABASE_TABLE + " (" + KEY_FILESYSTEM + " text not null);";
     private final Context context;

     private DatabaseFileSystemHelper dBFileSystemHelper;
     private SQLiteDatabase db;

     public DBFileSystemAdapter(Context ctx){
          this.context = ctx;
          dBFileSystemHelper = new DatabaseFileSystemHelper(context);
     }

     /**
      * Its onCreate runs only when the database file is first opened and does not yet exist.
      */
     private static class DatabaseFileSystemHelper extends SQLiteOpenHelper{


         DatabaseFileSystemHelper(Context context){
                  super(context, DATABASE_NAME, null, DATABASE_VERSION);
             }

             @Override
             public void onCreate(SQLiteDatabase db) {
                 db.execSQL(DATABASE_CREATE);
             }
             @Override
             public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {                  
             }
     }         

     /**
      * getWritableDatabase creates or opens the file and may throw when it cannot be opened;
      * returning this allows chained calls.
      */
     public DBFileSystemAdapter open() throws SQLException{
          db = dBFileSystemHelper.getWritableDatabase();
          return this;
     }

     public void close(){         
          dBFileSystemHelper.close();
     }

     /**
      * Each call adds a row; since getPath reads just one, a new path should follow deletePath to
      * stay the one returned.
      */
     public long insertPath(final String path){
          ContentValues initialValues = new ContentValues();
          initialValues.put(KEY_FILESYSTEM, path);
          return db.insert(DATABASE_TABLE, null, initialValues);
     }

     public boolean deletePath(){         
          return db.delete(DATABASE_TABLE, "", null) > 0;
     }

     /**
      * Returns the first row the query yields without any ordering, or null when no path is
      * stored; the cursor is always closed.
      */
     public String getPath() throws SQLException{
         Cursor mCursor =db.query(DATABASE_TABLE, new String[] {KEY_FILESYSTEM}, 
                    null, null, null, null, null,null);
         String path = null;
         if (mCursor != null){
        	 if(mCursor.moveToFirst()){
        		 path = mCursor.getString(0);
        	 }
        	 mCursor.close();
         }
         return path;
     }         
     
}
