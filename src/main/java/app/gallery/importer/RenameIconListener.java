/*
 * Applies the dialog field's text as an icon's new name: first on the in-memory Icon, then in its
 * database row, then in its gallery cell.
 */
package app.gallery.importer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import app.icon.store.Icon;
import app.icon.store.IconDbHelper;

import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment;

import kotlin.jvm.internal.Intrinsics;

public final class RenameIconListener implements DialogInterface.OnClickListener {
    public final GalleryFragment fragment;
    public final Icon icon;
    /**
     * Read only when the button is pressed, so the name is whatever the field holds at that
     * moment.
     */
    public final EditText nameField;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intrinsics.checkParameterIsNotNull(dialogInterface, "<anonymous parameter 0>");
        Icon target = this.icon;
        String newName = this.nameField.getText().toString();
        if (target == null) {
            // A null icon raises NullPointerException here, before any name is set or the database
            // is opened.
            throw null;
        }
        Intrinsics.checkParameterIsNotNull(newName, "<set-?>");
        // The text is neither trimmed nor checked, so an empty field stores an empty name.
        target.name = newName;
        Context context = this.fragment.requireContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "requireContext()");
        Intrinsics.checkParameterIsNotNull(context, "context");
        PreferenceManager.getDefaultSharedPreferences(context);
        SQLiteOpenHelper helper = new IconDbHelper(context);
        Icon renamed = this.icon;
        Intrinsics.checkParameterIsNotNull(renamed, "icon");
        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", renamed.name);
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        // Only the Name column of the row with the matching ID changes.
        writableDatabase.update("Icon", contentValues, "ID = ?", new String[]{String.valueOf(renamed.id)});
        writableDatabase.close();
        // The cell is found by the same Icon object, whose name has already changed, and is
        // rebound to show it.
        GalleryFragment.getAdapter(this.fragment).notifyItemChanged(GalleryFragment.getAdapter(this.fragment).icons.indexOf(this.icon));
    }

    public RenameIconListener(GalleryFragment galleryFragment, EditText editText, Icon icon) {
        this.fragment = galleryFragment;
        this.nameField = editText;
        this.icon = icon;
    }
}
