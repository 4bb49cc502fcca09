/*
 * Handles a dialog's confirm button by deleting every Icon row flagged in the Del column and then
 * emptying the gallery grid.
 */
package app.gallery.importer;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import app.icon.store.IconDbHelper;

import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ClearDeletedListener implements DialogInterface.OnClickListener {
    public final GalleryFragment fragment;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intrinsics.checkParameterIsNotNull(dialogInterface, "<anonymous parameter 0>");
        Context context = this.fragment.requireContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "requireContext()");
        Intrinsics.checkParameterIsNotNull(context, "context");
        PreferenceManager.getDefaultSharedPreferences(context);
        // A new helper and writable database are opened on each click and closed right after the
        // delete, so no connection outlives the callback.
        SQLiteDatabase writableDatabase = new IconDbHelper(context).getWritableDatabase();
        // Only rows whose Del column equals 1 are removed.
        writableDatabase.delete("Icon", "Del = ?", new String[]{"1"});
        writableDatabase.close();
        // The whole adapter list is cleared, not just the removed rows, and notifyDataSetChanged
        // then redraws the grid from the empty list.
        GalleryFragment.getAdapter(this.fragment).icons.clear();
        GalleryFragment.getAdapter(this.fragment).notifyDataSetChanged();
    }

    public ClearDeletedListener(GalleryFragment galleryFragment) {
        this.fragment = galleryFragment;
    }
}
