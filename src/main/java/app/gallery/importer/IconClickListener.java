/*
 * Forwards a tap on a grid cell to the adapter's item click listener, along with the position and
 * Icon captured when the cell was bound.
 */
package app.gallery.importer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.icon.store.Icon;

import kotlin.jvm.internal.Intrinsics;

public final class IconClickListener implements View.OnClickListener {
    public final IconAdapter adapter;
    public final int position;
    public final Icon icon;

    public IconClickListener(IconAdapter iconAdapter, int position, Icon icon) {
        this.adapter = iconAdapter;
        this.position = position;
        this.icon = icon;
    }

    @Override
    public final void onClick(View view) {
        // The adapter's click position is reset before dispatch, and a null listener makes the tap
        // a no-op.
        this.adapter.clickPosition = RecyclerView.NO_POSITION;
        IconAdapter.OnItemClickListener listener = this.adapter.clickListener;
        if (listener != null) {
            Intrinsics.checkExpressionValueIsNotNull(view, "it");
            listener.onItemClick(view, this.position, this.icon);
        }
    }
}
