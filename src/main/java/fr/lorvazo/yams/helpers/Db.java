/*
 * Stores finished-game scores in a local SQLite table and reads them back ranked. Every query here
 * orders rows by score descending, then by the saved timestamp, so ranks agree across
 * saveLocalScore, scoreRank and getScores. Saving first prunes the table to fewer than MAX_SCORES
 * rows, then inserts, then computes the new row's rank. Each method opens its own database handle
 * and closes it before returning.
 */
package fr.lorvazo.yams.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fr.lorvazo.yams.Points;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Db extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "yams.db";
    /**
     * Raising this runs onUpgrade on existing installs, so onCreate must build the latest schema
     * directly.
     */
    private static final int DATABASE_VERSION = 4;
    private static final int MAX_SCORES = 100;

    // Table contents
    public static final class LocalScore implements BaseColumns {
        /**
         * Rows are keyed by this column, not by BaseColumns._ID.
         */
        static final String LOCAL_SCORE_TABLE_NAME = "lscore";
        static final String LOCAL_SCORE_ID = "id";
        static final String LOCAL_SCORE_SCORE = "score";
        static final String LOCAL_SCORE_WHEN = "d";
        static final String LOCAL_SCORE_DETAILS = "details";
        static final String LOCAL_SCORE_WHO = "who";
    }

    public Db(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version 4 schema in one step, so fresh installs never go through onUpgrade.
        String SQL_CREATE_LSCORE = "CREATE TABLE " + LocalScore.LOCAL_SCORE_TABLE_NAME + " (" +
                LocalScore.LOCAL_SCORE_ID    + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                LocalScore.LOCAL_SCORE_WHEN  + " DATETIME, " +
                LocalScore.LOCAL_SCORE_SCORE + " INTEGER," +
                LocalScore.LOCAL_SCORE_DETAILS + " VARCHAR," +
                LocalScore.LOCAL_SCORE_WHO + " VARCHAR" +
                ");";
        db.execSQL(SQL_CREATE_LSCORE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in version order and each one fires when its version is crossed. Upgrading
        // from 1 to 4 adds details, drops wscore, then adds who; upgrading from 2 to 4 does only
        // the last two.
        if(oldVersion == 1 && newVersion >= 2) {
            String SQL_ADD_DETAILS = "ALTER TABLE " + LocalScore.LOCAL_SCORE_TABLE_NAME + " ADD COLUMN " + LocalScore.LOCAL_SCORE_DETAILS + " VARCHAR";
            db.execSQL(SQL_ADD_DETAILS);
        }
        if(oldVersion < 3 && newVersion >= 3) {
            String SQL_DEL_WSCORE = "DROP TABLE " + "wscore";
            db.execSQL(SQL_DEL_WSCORE);
        }
        if(oldVersion < 4 && newVersion >= 4) {
            String SQL_ADD_WHO = "ALTER TABLE " + LocalScore.LOCAL_SCORE_TABLE_NAME + " ADD COLUMN " + LocalScore.LOCAL_SCORE_WHO + " VARCHAR";
            db.execSQL(SQL_ADD_WHO);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    public Integer saveLocalScore(String name, Points res) {

        removeSmallScores();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // This pattern sorts as text in time order. The ORDER BY on this column relies on that to
        // place older rows first among equal scores.
        values.put(LocalScore.LOCAL_SCORE_WHEN, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        values.put(LocalScore.LOCAL_SCORE_SCORE, res.getTotalScore());
        values.put(LocalScore.LOCAL_SCORE_DETAILS, res.getDetailsToSave());
        values.put(LocalScore.LOCAL_SCORE_WHO, name);

        long newRowId;
        // insert returns -1 on failure; scoreRank then finds no match and returns the row count
        // plus one.
        newRowId = db.insert(
                LocalScore.LOCAL_SCORE_TABLE_NAME,
                null,
                values);

        db.close();

        return scoreRank(newRowId);
    }

    private void removeSmallScores() {

        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder =
                LocalScore.LOCAL_SCORE_SCORE + " DESC" + ", " + LocalScore.LOCAL_SCORE_WHEN;

        Cursor cursor = db.query(LocalScore.LOCAL_SCORE_TABLE_NAME, null,
                null, null, null, null, sortOrder);

        // Below MAX_SCORES rows, nothing is removed.
        if(cursor.getCount() < MAX_SCORES) {
            cursor.close();
            db.close();
            return;
        }

        // Rows at rank MAX_SCORES and below are deleted, keeping 99. With 100 rows the single
        // lowest is removed, and the insert that follows brings the table back to 100. Among equal
        // scores the newest rows sort last, so they are removed first.
        int rank = 0;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            rank++;
            if (rank < MAX_SCORES) {
                cursor.moveToNext();
                continue;
            }

            long id = cursor.getLong(cursor.getColumnIndex(LocalScore.LOCAL_SCORE_ID));

            db.delete(LocalScore.LOCAL_SCORE_TABLE_NAME,
                    LocalScore.LOCAL_SCORE_ID + " = ?",
                    new String[] { "" + id });

            cursor.moveToNext();
        }
        cursor.close();
        db.close();

    }

    /**
     * Returns the one-based position of the row with this id in the shared order, e.g. 3 when two
     * rows sort ahead of it.
     */
    private Integer scoreRank(long score_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder =
                LocalScore.LOCAL_SCORE_SCORE + " DESC" + ", " +
                LocalScore.LOCAL_SCORE_WHEN;

        Cursor cursor = db.query(LocalScore.LOCAL_SCORE_TABLE_NAME, null,
                null, null, null, null, sortOrder);

        int rank = 1;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex(LocalScore.LOCAL_SCORE_ID));
            if(id == score_id)
                break;

            rank++;
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return rank;
    }

    public ArrayList<DbScore> getScores() {
        ArrayList<DbScore> scores = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder =
                LocalScore.LOCAL_SCORE_SCORE + " DESC" + ", " +
                LocalScore.LOCAL_SCORE_WHEN;

        Cursor cursor = db.query(LocalScore.LOCAL_SCORE_TABLE_NAME, null,
                null, null, null, null, sortOrder);

        // Ranks are one-based and count rows in sort order, matching scoreRank. An empty table
        // yields an empty list.
        int rank = 0;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            rank++;

            int score = cursor.getInt(cursor.getColumnIndex(LocalScore.LOCAL_SCORE_SCORE));
            String when = cursor.getString(cursor.getColumnIndex(LocalScore.LOCAL_SCORE_WHEN));
            String details = cursor.getString(cursor.getColumnIndex(LocalScore.LOCAL_SCORE_DETAILS));
            String who = cursor.getString(cursor.getColumnIndex(LocalScore.LOCAL_SCORE_WHO));
            scores.add(new DbScore(when, "" + score, rank, details, who));

            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return scores;
    }
}
