/*
 * Forwards a long press on a grid cell to the adapter's long-click listener, passing the position
 * and Icon captured at bind time.
 */
package app.gallery.importer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.icon.store.Icon;

import kotlin.jvm.internal.Intrinsics;

public final class IconLongClickListener implements View.OnLongClickListener {
    public final IconAdapter adapter;
    public final int position;
    public final Icon icon;

    public IconLongClickListener(IconAdapter iconAdapter, int position, Icon icon) {
        this.adapter = iconAdapter;
        this.position = position;
        this.icon = icon;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.adapter.longPressPosition = RecyclerView.NO_POSITION;
        IconAdapter.OnItemLongClickListener listener = this.adapter.longClickListener;
        if (listener != null) {
            Intrinsics.checkExpressionValueIsNotNull(view, "it");
            // The listener's result decides whether the long press is consumed; with no listener,
            // false is returned and the view falls back to its default handling.
            return listener.onItemLongClick(view, this.position, this.icon);
        }
        return false;
    }
}
