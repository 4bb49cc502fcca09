/*
 * Deletes one icon's database row by its id when the dialog button is pressed, then removes the
 * same Icon object from the gallery adapter and animates the gap closed.
 */
package app.gallery.importer;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.preference.PreferenceManager;

import app.icon.store.Icon;
import app.icon.store.IconDbHelper;

import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteIconListener implements DialogInterface.OnClickListener {
    public final GalleryFragment fragment;
    /**
     * Its id selects the database row, and the object itself locates the grid cell.
     */
    public final Icon icon;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intrinsics.checkParameterIsNotNull(dialogInterface, "<anonymous parameter 0>");
        Context context = this.fragment.requireContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "requireContext()");
        Intrinsics.checkParameterIsNotNull(context, "context");
        PreferenceManager.getDefaultSharedPreferences(context);
        SQLiteOpenHelper helper = new IconDbHelper(context);
        Icon target = this.icon;
        Intrinsics.checkParameterIsNotNull(target, "icon");
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        // The id is bound as a string argument, e.g. id 42 gives "ID = ?" with {"42"}.
        writableDatabase.delete("Icon", "ID = ?", new String[]{String.valueOf(target.id)});
        writableDatabase.close();
        // The Icon must still be in the adapter list; the index is taken once and reused for the
        // removal and both notifications.
        int indexOf = GalleryFragment.getAdapter(this.fragment).icons.indexOf(this.icon);
        GalleryFragment.getAdapter(this.fragment).icons.remove(indexOf);
        GalleryFragment.getAdapter(this.fragment).notifyItemRemoved(indexOf);
        // Rebinding from the removed index to the end makes the cells that shifted up build new
        // click listeners, since each listener keeps the position it had at bind time.
        GalleryFragment.getAdapter(this.fragment).notifyItemRangeChanged(indexOf, GalleryFragment.getAdapter(this.fragment).getItemCount());
    }

    public DeleteIconListener(GalleryFragment galleryFragment, Icon icon) {
        this.fragment = galleryFragment;
        this.icon = icon;
    }
}
