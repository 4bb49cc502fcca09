/*
 * Stores Icon objects in the SQLite tables that IconDbHelper defines, turning each bitmap into a
 * PNG blob on write and back into a bitmap on read. Every method opens its own database handle
 * from dbHelper and closes it before returning. archiveIcon first copies the stored row into
 * IconHistory, then overwrites the Icon row. loadHistory and queryIcons read back Icon lists, and
 * queryIcons takes its ORDER BY from the shared preferences.
 */
package app.icon.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.preference.PreferenceManager;

public final class IconDao {

    public final SharedPreferences prefs;

    public final IconDbHelper dbHelper;

    public IconDao(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.dbHelper = new IconDbHelper(context);
    }

    /**
     * A null bitmap yields an empty array. decodeBitmap turns that back into null, because
     * BitmapFactory returns null for data it cannot decode. PNG is lossless, so the quality
     * argument has no effect.
     */
    public final byte[] encodePng(Bitmap bitmap) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, result);
        }
        return result.toByteArray();
    }

    public final Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /*
     * 1からシーケンシャル
     */
    public final int nextId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(ID) FROM Icon", null);
        int id;
        if (c.moveToFirst()) {
            id = c.getInt(0) + 1;
        } else {
            id = 1;
        }
        c.close();
        db.close();
        return id;
    }

    /**
     * The Icon table has no Saved column, so that field is not stored. SQLiteDatabase.insert
     * returns -1 instead of throwing when the ID already exists.
     */
    public final void insertIcon(Icon icon) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", icon.id);
        values.put("Name", icon.name);
        values.put("BgSize", icon.bgSize);
        values.put("Background", encodePng(icon.background));
        values.put("BgOffsetX", icon.bgOffsetX);
        values.put("BgOffsetY", icon.bgOffsetY);
        values.put("FgSize", icon.fgSize);
        values.put("Foreground", encodePng(icon.foreground));
        values.put("FgOffsetX", icon.fgOffsetX);
        values.put("FgOffsetY", icon.fgOffsetY);
        values.put("Tag", icon.tag);
        values.put("Flag", icon.flag);
        values.put("Del", icon.del);
        db.insert("Icon", null, values);
        db.close();
    }

    /**
     * アイコンのバックアップを作ります。
     */
    @SuppressLint("SimpleDateFormat")
    public final void archiveIcon(Icon icon) {
        // A zero-padded year-to-second stamp sorts as text in time order, which is what
        // loadHistory's ORDER BY Saved DESC relies on.
        String saved = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Clears every earlier history row for this ID, so afterwards archiveIcon leaves at most
        // one row per ID.
        db.delete("IconHistory", "ID = ?", new String[] {String.valueOf(icon.id)});
        ContentValues values = new ContentValues();
        String query = "SELECT ID, Name, BgSize, Background, BgOffsetX, BgOffsetY, "
                + "FgSize, Foreground, FgOffsetX, FgOffsetY, Tag, Flag, Del FROM Icon WHERE ID = '" + icon.id + "' ";
        Cursor c = db.rawQuery(query, null);
        // The row is copied before the update below so that the previously stored version is what
        // gets archived. If no Icon row has this ID, nothing is archived and the update changes no
        // rows.
        if (c.moveToNext()) {
            values.put("ID", c.getInt(0));
            values.put("Saved", saved);
            values.put("Name", c.getString(1));
            values.put("BgSize", c.getInt(2));
            values.put("Background", c.getBlob(3));
            values.put("BgOffsetX", c.getInt(4));
            values.put("BgOffsetY", c.getInt(5));
            values.put("FgSize", c.getInt(6));
            values.put("Foreground", c.getBlob(7));
            values.put("FgOffsetX", c.getInt(8));
            values.put("FgOffsetY", c.getInt(9));
            values.put("Tag", c.getString(10));
            values.put("Flag", c.getInt(11));
            values.put("Del", c.getInt(12));
            db.insert("IconHistory", null, values);
        }
        c.close();
        values = new ContentValues();
        // Name is not in this update, so the stored name stays as it was.
        values.put("BgSize", icon.bgSize);
        values.put("Background", encodePng(icon.background));
        values.put("BgOffsetX", icon.bgOffsetX);
        values.put("BgOffsetY", icon.bgOffsetY);
        values.put("FgSize", icon.fgSize);
        values.put("Foreground", encodePng(icon.foreground));
        values.put("FgOffsetX", icon.fgOffsetX);
        values.put("FgOffsetY", icon.fgOffsetY);
        values.put("Tag", icon.tag);
        values.put("Flag", icon.flag);
        values.put("Del", icon.del);
        db.update("Icon", values, "ID = ?", new String[] {String.valueOf(icon.id)});
        db.close();
    }

    public final List<Icon> loadHistory(Icon icon) {
        List<Icon> historyList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Newest version first; the Icon it returns carries the archive time in saved.
        String query = "SELECT ID, Saved, Name, BgSize, Background, BgOffsetX, BgOffsetY, "
                + "FgSize, Foreground, FgOffsetX, FgOffsetY, Tag, Flag, Del "
                + "FROM IconHistory WHERE ID = '" + icon.id + "' "
                + "ORDER BY Saved DESC";
        Cursor c = db.rawQuery(query, null);
        for (; c.moveToNext();) {
            int id = c.getInt(0);
            String saved = c.getString(1);
            String name = c.getString(2);
            int bgSize = c.getInt(3);
            byte[] data = c.getBlob(4);
            Bitmap background = decodeBitmap(data);
            int bgOffsetX = c.getInt(5);
            int bgOffsetY = c.getInt(6);
            int fgSize = c.getInt(7);
            data = c.getBlob(8);
            Bitmap foreground = decodeBitmap(data);
            int fgOffsetX = c.getInt(9);
            int fgOffsetY = c.getInt(10);
            String tag = c.getString(11);
            int flag = c.getInt(12);
            int del = c.getInt(13);
            historyList.add(new Icon(id, saved, name, bgSize, background, bgOffsetX, bgOffsetY, fgSize, foreground, fgOffsetX, fgOffsetY, tag, flag, del));
        }
        c.close();
        db.close();
        return historyList;
    }

    /**
     * The where argument is spliced into the SQL as-is, so it must be a complete valid condition.
     * sort_order likewise becomes the ORDER BY clause, and it defaults to ID.
     */
    public final List<Icon> queryIcons(String where) {
        String sortOrder = prefs.getString("sort_order", "ID");
        List<Icon> iconList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT ID, Name, BgSize, Background, BgOffsetX, BgOffsetY, "
                + "FgSize, Foreground, FgOffsetX, FgOffsetY, Tag, Flag, Del "
                + "FROM Icon WHERE " + where + " ORDER BY " + sortOrder;
        Cursor c = db.rawQuery(query, null);
        for (; c.moveToNext();) {
            // Column indexes sit one lower than in loadHistory because the Icon table has no Saved
            // column.
            int id = c.getInt(0);
            String name = c.getString(1);
            int bgSize = c.getInt(2);
            byte[] data = c.getBlob(3);
            Bitmap background = decodeBitmap(data);
            int bgOffsetX = c.getInt(4);
            int bgOffsetY = c.getInt(5);
            int fgSize = c.getInt(6);
            data = c.getBlob(7);
            Bitmap foreground = decodeBitmap(data);
            int fgOffsetX = c.getInt(8);
            int fgOffsetY = c.getInt(9);
            String tag = c.getString(10);
            int flag = c.getInt(11);
            int del = c.getInt(12);
            iconList.add(new Icon(id, "", name, bgSize, background, bgOffsetX, bgOffsetY, fgSize, foreground, fgOffsetX, fgOffsetY, tag, flag, del));
        }
        c.close();
        db.close();
        return iconList;
    }
}
