/*
 * Passes the icon to GalleryFragment.restoreIcon for item 1 or to deleteIconForever for item 2;
 * other ids do nothing.
 */
package app.gallery.importer;

import android.view.MenuItem;

import app.icon.store.Icon;

import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment;

import kotlin.jvm.internal.Intrinsics;

import androidx.appcompat.widget.PopupMenu;

public final class TrashMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final GalleryFragment fragment;
    public final Icon icon;

    public TrashMenuListener(GalleryFragment galleryFragment, Icon icon) {
        this.fragment = galleryFragment;
        this.icon = icon;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Intrinsics.checkExpressionValueIsNotNull(menuItem, "it");
        switch (menuItem.getItemId()) {
            case 1:
                GalleryFragment.restoreIcon(this.fragment, this.icon);
                break;
            case 2:
                GalleryFragment.deleteIconForever(this.fragment, this.icon);
                break;
        }
        // Returning true for every id, matched or not, tells the popup the click was consumed.
        return true;
    }
}
