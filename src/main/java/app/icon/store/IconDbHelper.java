/*
 * Creates and migrates the two-table SQLite schema in PIP.db at version 2. onCreate builds the
 * current layout of Icon and IconHistory, in which IconHistory is keyed by ID together with Saved.
 * onUpgrade from version 1 adds the Tag, Flag and Del columns and the history table. Overriding
 * onDowngrade with an empty body replaces SQLiteOpenHelper's default of throwing, so opening with
 * a lower version leaves the schema unchanged.
 */
package app.icon.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class IconDbHelper extends SQLiteOpenHelper {

    public IconDbHelper(Context context) {
        super(context, "PIP.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Icon (ID INTEGER PRIMARY KEY, Name TEXT, BgSize INTEGER, Background BLOB, BgOffsetX INTEGER, BgOffsetY INTEGER, FgSize INTEGER, Foreground BLOB, FgOffsetX INTEGER, FgOffsetY INTEGER, Tag TEXT, Flag INTEGER, Del INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS IconHistory (ID INTEGER, Saved TEXT, Name TEXT, BgSize INTEGER, Background BLOB, BgOffsetX INTEGER, BgOffsetY INTEGER, FgSize INTEGER, Foreground BLOB, FgOffsetX INTEGER, FgOffsetY INTEGER, Tag TEXT, Flag INTEGER, Del INTEGER,PRIMARY KEY(ID, Saved))");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            // Existing rows get '' for Tag and 0 for Flag and Del.
            db.execSQL("ALTER TABLE Icon  ADD COLUMN Tag TEXT default ''");
            db.execSQL("ALTER TABLE Icon  ADD COLUMN Flag INTEGER default 0");
            db.execSQL("ALTER TABLE Icon  ADD COLUMN Del INTEGER default 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS IconHistory (ID INTEGER, Saved TEXT, Name TEXT, BgSize INTEGER, Background BLOB, BgOffsetX INTEGER, BgOffsetY INTEGER, FgSize INTEGER, Foreground BLOB, FgOffsetX INTEGER, FgOffsetY INTEGER, Tag TEXT, Flag INTEGER, Del INTEGER,PRIMARY KEY(ID, Saved))");
        }
    }
}
