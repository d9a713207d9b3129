/*
 * Saves and reads lists of SongDetails in the song table kept by SongDbHelper. Each public method
 * opens a writable database from the one shared helper, begins a non-exclusive transaction and
 * hands the database to SqliteCloser to finish. saveSongs writes a whole list in one transaction,
 * isEmpty checks whether any row exists, and loadSongs reads every row back into new SongDetails
 * objects.
 */
package app.song.store;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.model.SongDetails;
import com.rentevan.android.utils.SqliteCloser;

import java.util.ArrayList;

public class SongStore {


    private SongDbHelper helper;


    public SongStore(Context context) {
        helper = new SongDbHelper(context);
    }

    /**
     * Deletes every row, and any error is swallowed. The helper hands back the database that
     * saveSongs already has open, so the delete joins that transaction and is undone with it if
     * the inserts fail.
     */
    private void clearTable(SQLiteDatabase db) {
        try {
            db = helper.getWritableDatabase();
            db.execSQL("DELETE FROM TB_MANTRA_SONGS");
        } catch (Exception e) {

        }
    }


    /**
     * With cleanPrevious set, the table is emptied inside the same transaction, so the list
     * replaces the old rows. An empty list inserts nothing.
     */
    public void saveSongs(ArrayList<SongDetails> songs, boolean cleanPrevious) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        if (cleanPrevious) {
            clearTable(database);
        }
        SQLiteStatement statement = null;
        try {
            // The table has no key or unique column, so OR REPLACE never meets a conflict. Each
            // song becomes a new row, and saving the same list twice without cleanPrevious stores
            // it twice.
            statement = database.compileStatement(
                    "INSERT OR REPLACE INTO " + "TB_MANTRA_SONGS" + " VALUES (?,?,?,?,?,?,?,?);");
            for (int i = 0; i < songs.size(); i++) {
                SongDetails song = songs.get(i);
                statement.clearBindings();
                // Bind order follows the table's column order. bindString throws on null, so the
                // fields a song may lack bind through bindObjectToProgram, which stores NULL.
                statement.bindString(1, song.getFileName());
                statement.bindString(2, song.getArtist());
                statement.bindString(3, song.getName());
                statement.bindString(4, song.getDuration());
                statement.bindString(5, song.getLyrics());
                DatabaseUtils.bindObjectToProgram(statement, 6, song.getCategoryId());
                statement.bindString(7, song.getImageName());
                // Only the first image name is stored, NULL for an empty array. loadSongs
                // returns it as a one-element array.
                DatabaseUtils.bindObjectToProgram(statement, 8,
                        song.getImagesNames().length > 0 ? song.getImagesNames()[0] : null);
                // Any throw before this point jumps to the catch and drops the whole batch, not
                // only this song. That includes a null passed to bindString or a null images
                // array.
                statement.execute();
            }
            statement.close();
            SqliteCloser.endTransactionAndClose(database);
        } catch (Exception e) {
            // the transaction is rolled back, so the songs stored before stay
            if (statement != null) statement.close();
            database.endTransaction();
            database.close();
        }
    }


    /**
     * Asks only whether a first row exists. On an empty table, moveToNext on the fresh cursor
     * returns false, which is negated to return true.
     */
    public boolean isEmpty() {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();

        Cursor cursor = database.query("TB_MANTRA_SONGS", new String[]{"fileName"}, null, null, null, null,
                null);

        boolean isNotEmpty = cursor.moveToNext();
        SqliteCloser.closeCursorAndDatabase(database, cursor);
        return !isNotEmpty;
    }

    /**
     * Rows come back in whatever order SQLite returns them, since no ORDER BY is given. An empty
     * table gives an empty list, never null.
     */
    public ArrayList<SongDetails> loadSongs() {
        ArrayList<SongDetails> songs = new ArrayList<>();

        String[] selectColumns = {"fileName",
                "artist",
                "name",
                "duration",
                "lyrics",
                "categoryId",
                "imageName",
                "imagesName"};

        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();

        Cursor cursor = database.query("TB_MANTRA_SONGS", selectColumns, null, null, null, null,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                SongDetails song = new SongDetails();
                // Each column is found by name through getColumnIndex, so the order of
                // selectColumns does not matter to these reads.
                song.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                song.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
                song.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
                song.setLyrics(cursor.getString(cursor.getColumnIndex("lyrics")));
                song.setCategoryId(cursor.getString(cursor.getColumnIndex("categoryId")));
                song.setImageName(cursor.getString(cursor.getColumnIndex("imageName")));
                // For a song saved with an empty images array, the stored NULL comes back here as
                // {null} rather than as an empty array.
                song.setImagesNames(new String[]{cursor.getString(cursor.getColumnIndex("imagesName"))});
                song.setName(cursor.getString(cursor.getColumnIndex("name")));
                songs.add(song);
            } while (cursor.moveToNext());
        }

        SqliteCloser.closeCursorAndDatabase(database, cursor);
        return songs;
    }


}
