/*
 * Creates and versions the SQLite file that holds the song table. onCreate builds one table of
 * eight TEXT columns with no key or constraint. onUpgrade drops that table and rebuilds it, so
 * every stored row is lost when the version number changes.
 */
package app.song.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentevan.android.utils.Messages;

public class SongDbHelper extends SQLiteOpenHelper {


    SongDbHelper(Context context) {
        super(context, "TECHCRUZERS_Mantra", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // SongStore binds its eight insert values by position in this column order and reads
            // them back by name, so adding or moving a column means changing both.
            String createSongsTable = "CREATE TABLE TB_MANTRA_SONGS(" +
                    " fileName TEXT," +
                    "artist TEXT," +
                    "name TEXT," +
                    "duration TEXT," +
                    "lyrics TEXT," +
                    "categoryId TEXT," +
                    "imageName TEXT," +
                    "imagesName TEXT)";
            db.execSQL(createSongsTable);
        } catch (Exception e) {
            Messages.logDebug("error db" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "TB_MANTRA_SONGS");
        onCreate(db);
    }


}
