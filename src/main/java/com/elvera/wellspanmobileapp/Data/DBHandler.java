/*
 * Keeps a local SQLite table of message uids. The helper creates the one-column table on first
 * open and rebuilds it when the version changes. addMessage stores one uid, and the two readers
 * return every stored uid or look up a single one. Each method opens its own database handle
 * through the helper.
 */
package com.elvera.wellspanmobileapp.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which drops the table
     * and discards every stored uid.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "elvera";
    private static final String MESSAGE_TABLE_NAME = "message";
    private static final String MESSAGE_COLUMN_ID = "uid";

    public DBHandler(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_MESSAGE_TABLE = "CREATE TABLE " +
                MESSAGE_TABLE_NAME + " (" +
                MESSAGE_COLUMN_ID + " TEXT PRIMARY KEY " + ")";

        db.execSQL(CREATE_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME );
        onCreate(db);
    }

    //Add a new row to the database
    public void addMessage(String uid){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MESSAGE_COLUMN_ID, uid);
        // SQLiteDatabase.insert reports a failure by returning -1 instead of throwing, so adding a
        // uid that is already stored leaves the table unchanged and raises no error.
        db.insert(MESSAGE_TABLE_NAME, null, values);
        db.close();
    }

    public List<String> getAllMessages() {
        List<String> list = new ArrayList<String>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // loop through all rows and add them to list
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(cursor.getColumnIndex(MESSAGE_COLUMN_ID)));
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();
        return list;

    }

    public String getMessage(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGE_TABLE_NAME, new String[] { MESSAGE_COLUMN_ID}, MESSAGE_COLUMN_ID + "=?",
                new String[] { String.valueOf(uid)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String ret = "";

            // When no row matches, the count is zero and the empty string set above is returned,
            // so callers test for "" rather than null.
            if(cursor.getCount()>0) {
                ret = cursor.getString(cursor.getColumnIndex(MESSAGE_COLUMN_ID));
            }

            // return message
            cursor.close();
            return ret;
        } else{
            return "";}
        }
    }
