/*
 * Static helpers for one-statement SQLite writes against the BookDatabaseHelper database, string
 * joining for preference keys and request bodies, and setting two views' visibility at once.
 */
package db.util;

import android.app.Fragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.book.db.BookDatabaseHelper;

import com.selvolia.accompanyingassistant.BookView;

public class SqlUtils {

    /**
     * Begins a transaction on the opened database; the caller passes the result to execAndCommit,
     * which ends the transaction and closes the database.
     */
    public static SQLiteDatabase openTransaction(Context c){
        BookDatabaseHelper dbHelper = new BookDatabaseHelper(c);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        return db;
    }

    /**
     * Example: concatWithInt("name", 3) gives "name3", the key format the group list uses.
     */
    public static String concatWithInt(String normal,int num){
        return normal+num;
    }


    public static String concat(String a,String b){
        return a+b;
    }

    public static void setVisibilityPair(BookView b,int id1,int visibility1,int id2,int visibility2){
        b.findViewById(id1).setVisibility(visibility1);
        b.findViewById(id2).setVisibility(visibility2);
    }

    /**
     * Marks success only if execSQL returns, so a throwing statement is rolled back; the finally
     * block always ends the transaction and closes db.
     */
    public static void execAndCommit(SQLiteDatabase db,String sql,Object[] bindArgs){
        try {
            db.execSQL(sql, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static String concatThree(String a,Fragment fragment,String b){
        return a+fragment+b;
    }
    public static StringBuilder startBuilder(String str){
        return new StringBuilder().append(str);
    }

}
