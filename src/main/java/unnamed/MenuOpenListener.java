package unnamed;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

/**
 * A tap on a layer's image selects that layer, as a tap on its tab does, and opens its image menu.
 */
public final class MenuOpenListener implements View.OnClickListener
{
    public final int tag;

    public final EditFragment fragment;
    public final PopupMenu menu;


    public MenuOpenListener(int tag, EditFragment fragment, PopupMenu menu)
    {
        this.tag = tag;

        this.fragment = fragment;
        this.menu = menu;
    }

    @Override
    public final void onClick(View v)
    {
        new LayerClickListener(this.tag, this.fragment).onClick(v);
        this.menu.show();
    }
}
