/*
 * Binds a list of Icon objects to grid cells, showing each icon's composite image, its name and
 * two badges taken from its flag bits. Each bind attaches new click and long-click listeners that
 * carry the cell's position and Icon and forward to the adapter's optional listener fields. The
 * list passed in is stored as is, so code that edits it must call the matching notify method
 * afterward.
 */
package app.gallery.importer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.icon.store.Icon;

import java.util.List;

import jp.gr.java_conf.hdak.iconify.R;

import kotlin.jvm.internal.Intrinsics;

public final class IconAdapter extends RecyclerView.Adapter {
    /**
     * Reset to RecyclerView.NO_POSITION by IconClickListener on each tap.
     */
    public int clickPosition;
    /**
     * When null, taps on cells do nothing.
     */
    public OnItemClickListener clickListener;
    public int longPressPosition;
    public OnItemLongClickListener longClickListener;
    /**
     * Callers add, remove and replace icons in this list directly; the grid has as many cells as
     * the list has entries.
     */
    public final List<Icon> icons;

    @Override
    public int getItemCount() {
        return this.icons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        // attachToRoot is false because RecyclerView adds the item view itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gird_view, viewGroup, false);
        Intrinsics.checkExpressionValueIsNotNull(inflate, "item");
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Intrinsics.checkParameterIsNotNull(viewHolder, "holder");
        Icon icon = this.icons.get(position);
        viewHolder.image.setImageBitmap(icon.composite());
        // e.g. flag 3 shows both badges, flag 2 only the lock badge and flag 0 neither; other bits
        // are ignored.
        int flag = icon.flag;
        // Bit 2 of flag shows the lock badge and bit 1 shows the import badge.
        viewHolder.lockIcon.setVisibility((flag & 2) != 0 ? View.VISIBLE : View.GONE);
        viewHolder.impIcon.setVisibility((flag & 1) != 0 ? View.VISIBLE : View.GONE);
        viewHolder.nameText.setText(icon.name);
        // New listeners are made on every bind, so the position they carry is refreshed whenever a
        // cell is rebound.
        viewHolder.cardView.setOnClickListener(new IconClickListener(this, position, icon));
        viewHolder.cardView.setOnLongClickListener(new IconLongClickListener(this, position, icon));
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final CardView cardView;
        public final ImageView image;
        public final ImageView impIcon;
        public final ImageView lockIcon;
        public final TextView nameText;

        /**
         * Caches the child views of a grid cell; the layout must contain all five ids.
         */
        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            this.cardView = view.findViewById(R.id.card_view);
            this.image = view.findViewById(R.id.image);
            this.lockIcon = view.findViewById(R.id.lock);
            this.impIcon = view.findViewById(R.id.imp);
            this.nameText = view.findViewById(R.id.name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, Icon icon);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position, Icon icon);
    }

    public IconAdapter(List<Icon> list) {
        Intrinsics.checkParameterIsNotNull(list, "items");
        this.icons = list;
    }
}
