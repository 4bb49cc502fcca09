/*
 * Passes the icon to GalleryFragment.openIcon when popup item 1 is chosen, and reports every item,
 * known or not, as handled.
 */
package app.gallery.importer;

import android.view.MenuItem;

import app.icon.store.Icon;

import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment;

import kotlin.jvm.internal.Intrinsics;

import androidx.appcompat.widget.PopupMenu;

public final class OpenIconMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final GalleryFragment fragment;
    public final Icon icon;

    public OpenIconMenuListener(GalleryFragment galleryFragment, Icon icon) {
        this.fragment = galleryFragment;
        this.icon = icon;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Intrinsics.checkExpressionValueIsNotNull(menuItem, "it");
        if (menuItem.getItemId() == 1) {
            // The helper gets the Icon captured when this listener was built.
            GalleryFragment.openIcon(this.fragment, this.icon);
        }
        return true;
    }
}
