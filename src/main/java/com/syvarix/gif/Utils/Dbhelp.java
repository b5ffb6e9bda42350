/*
 * Keeps local copies of GIF, sticker and favorite entries in an SQLite database named "GIF" at
 * schema version 1. Each insert method writes one id/title row and returns SQLite's row id. Each
 * read method turns every row into a HashMap with the keys "id" and "title", collects them in a
 * list and closes the database. The delete methods report whether any row was removed, and
 * CheckIsInFavoriteOrNot counts the favorite rows that match an id.
 */
package com.syvarix.gif.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class Dbhelp extends SQLiteOpenHelper {
    public static final String DBNAME = "GIF";
    public static final String GIF_TABLE = "GIF_Table";
    public static final String GIF_ID = "Gif_Id";
    public static final String GIF_TITLE = "Gif_Title";
    public static final String STICKER_TABLE = "Sticker_Table";
    public static final String STICKER_ID = "Sticker_Id";
    public static final String STICKER_TITLE = "Sticker_Title";
    public static final String FAVORITE_TABLE = "Favorite_Table";
    public static final String FAVORITE_ID = "Favorite_Id";
    public static final String FAVORITE_TITLE = "Favorite_Title";
    /**
     * The auto-increment key exists only in the favorites table and records insertion order, which
     * getStoredFAVORITE sorts on.
     */
    public static final String IDNO = "id";


    public Dbhelp(Context context) {
        // onCreate runs only when the database file does not exist yet; raising this version calls
        // onUpgrade, which is empty, so existing tables would keep their old schema.
        super(context, DBNAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Neither the GIF table nor the sticker table has a key or unique constraint, so inserting
        // the same id twice stores two rows, and both come back from the read methods.
        sqLiteDatabase.execSQL("create table " + GIF_TABLE + "(" + GIF_ID + " TEXT, " + GIF_TITLE + " TEXT)");
        sqLiteDatabase.execSQL("create table " + STICKER_TABLE + "(" + STICKER_ID + " TEXT, " + STICKER_TITLE + " TEXT)");
        sqLiteDatabase.execSQL("create table " + FAVORITE_TABLE + "(" + IDNO + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FAVORITE_ID + " TEXT, " + FAVORITE_TITLE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public long uploadDataToGif(String gifid, String title) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(GIF_ID, gifid);
        contentValues.put(GIF_TITLE, title);
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return sqLiteDatabase.insert(GIF_TABLE, null, contentValues);
    }

    public long uploadDataToSTICKER(String gifid, String title) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(STICKER_ID, gifid);
        contentValues.put(STICKER_TITLE, title);
        return sqLiteDatabase.insert(STICKER_TABLE, null, contentValues);
    }

    /**
     * Nothing stops duplicate favorites, so callers can check CheckIsInFavoriteOrNot before
     * adding.
     */
    public long uploadDataToFAVORITE(String id, String title) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FAVORITE_ID, id);
        contentValues.put(FAVORITE_TITLE, title);
        return sqLiteDatabase.insert(FAVORITE_TABLE, null, contentValues);
    }


    public ArrayList<Object> getStoredFAVORITE() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // Newest first: if A was added with id 1 and then B with id 2, the list comes back as B,
        // A.
        Cursor cursor = sqLiteDatabase.rawQuery("select *from " + FAVORITE_TABLE + " ORDER BY " + IDNO + " DESC ", null);
        ArrayList<Object> storedFAVORITE = new ArrayList<>();
        if (cursor != null) {

            while (cursor.moveToNext()) {

                int idIndex = cursor.getColumnIndex(FAVORITE_ID);
                int titleIndex = cursor.getColumnIndex(FAVORITE_TITLE);

                HashMap<String, String> row = new HashMap<>();

                // The map keys are "id" and "title", not the column names, and any code that reads
                // these lists depends on them.
                row.put("id", cursor.getString(idIndex));
                row.put("title", cursor.getString(titleIndex));
                storedFAVORITE.add(row);

            }
        }
        cursor.close();
        // Closing here means the next getReadableDatabase or getWritableDatabase call opens the
        // database again.
        sqLiteDatabase.close();
        return storedFAVORITE;
    }

    public ArrayList<Object> getStoredGIF() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
        Cursor cursor = sqLiteDatabase.rawQuery("select *from " + GIF_TABLE, null);
        ArrayList<Object> storedGIF = new ArrayList<>();
        if (cursor != null) {

            while (cursor.moveToNext()) {

                int idIndex = cursor.getColumnIndex(GIF_ID);
                int titleIndex = cursor.getColumnIndex(GIF_TITLE);

                HashMap<String, String> row = new HashMap<>();

                row.put("id", cursor.getString(idIndex));
                row.put("title", cursor.getString(titleIndex));
                storedGIF.add(row);

            }
        }
        cursor.close();
        sqLiteDatabase.close();
        return storedGIF;
    }

    public ArrayList<Object> getStoredSticker() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select *from " + STICKER_TABLE, null);
        ArrayList<Object> storedSticker = new ArrayList<>();
        if (cursor != null) {

            while (cursor.moveToNext()) {

                int idIndex = cursor.getColumnIndex(STICKER_ID);
                int titleIndex = cursor.getColumnIndex(STICKER_TITLE);

                HashMap<String, String> row = new HashMap<>();

                row.put("id", cursor.getString(idIndex));
                row.put("title", cursor.getString(titleIndex));
                storedSticker.add(row);
            }

        }
        cursor.close();
        sqLiteDatabase.close();
        return storedSticker;
    }


    public boolean deleteStoredFavoriteItem(String id) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Removes every favorite row with this id, duplicates included, and returns true if at
        // least one row was deleted.
        return sqLiteDatabase.delete(FAVORITE_TABLE, FAVORITE_ID + "=?", new String[]{id}) > 0;
    }

    public boolean deleteAllStoredFavorites() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // A null where-clause deletes all rows, so the method returns false only when the table
        // was already empty.
        return sqLiteDatabase.delete(FAVORITE_TABLE, null, null) > 0;
    }

    public boolean deleteAllStoredGIFs() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete(GIF_TABLE, null, null) > 0;
    }

    public boolean deleteAllStoredSTICKERs() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete(STICKER_TABLE, null, null) > 0;
    }

    public boolean CheckIsInFavoriteOrNot(String id) {
        String selectQuery = "SELECT  * FROM " + FAVORITE_TABLE + " WHERE " +
                FAVORITE_ID + "=?";

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // The id is bound to the ? placeholder; String.valueOf turns a null id into the text
        // "null".
        Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        int count = cursor.getCount();

        cursor.close();
        // Any match, duplicates included, counts as a favorite.
        return count > 0;

    }
}
