/*
 * Keeps a password string in its own SQLite database. The constructor only builds the helper, so
 * open() must run before insertPassword, deletePassword or getPassword, because they use the db
 * field it sets and would hit a null reference otherwise. The helper creates the table on the
 * first writable open.
 */
package com.valvatro.mozz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter{

     public static final String KEY_ROWID = "_id";
     public static final String KEY_PASSWORD = "password";

     private static final String DATABASE_NAME = "iLockmozz1";
     private static final String DATABASE_TABLE = "passwordstoremozz";
     private static final int DATABASE_VERSION = 1;

     /**
      * Only the password column exists; SQLite still numbers rows with its implicit rowid, which
      * insert returns.
      */
     private static final String DATABASE_CREATE =
             "create table " + DATABASE_TABLE + " (" + KEY_PASSWORD + " text not null);";
     private final Context context;

     private DatabaseHelper DBHelper;
     private SQLiteDatabase db;

     public DBAdapter(Context ctx){
          this.context = ctx;
          DBHelper = new DatabaseHelper(context);
     }

     /**
      * onCreate runs only while the database file does not exist yet, so the table is created
      * once.
      */
     private static class DatabaseHelper extends SQLiteOpenHelper{


             DatabaseHelper(Context context){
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
      * Returns this so calls chain, e.g. new DBAdapter(ctx).open().getPassword().
      */
     public DBAdapter open() throws SQLException{
          db = DBHelper.getWritableDatabase();
          return this;
     }

     public void close(){         
          DBHelper.close();
     }

     /**
      * Nothing limits the table to one row, and getPassword reads just one, so callers that
      * replace the password should delete first. Returns the new row id, or -1 on failure.
      */
     public long insertPassword(final String password){
          ContentValues initialValues = new ContentValues();
          initialValues.put(KEY_PASSWORD, password);
          return db.insert(DATABASE_TABLE, null, initialValues);
     }

     /**
      * True only when at least one row was removed.
      */
     public boolean deletePassword(){         
          return db.delete(DATABASE_TABLE, "", null) > 0;
     }

     /**
      * Takes whichever row the unordered query yields first and returns null when the table is
      * empty; the cursor is closed either way.
      */
     public String getPassword() throws SQLException{
         Cursor mCursor =db.query(DATABASE_TABLE, new String[] {KEY_PASSWORD}, 
                    null, null, null, null, null,null);
         String pass = null;
         if (mCursor != null){
        	 if(mCursor.moveToFirst()){
        		 pass = mCursor.getString(0);
        	 }
        	 mCursor.close();
         }
         return pass;
     }         
     
}
