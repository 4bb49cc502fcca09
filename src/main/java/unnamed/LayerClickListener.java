/*
 * Routes a tab click to the fragment's background or foreground switch, chosen by the tag fixed at
 * construction; MenuOpenListener calls this same handler before showing a layer's image menu.
 */
package unnamed;

import android.view.View;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

/**
 * Selects the layer whose tab was clicked: tag 0 the background, tag 1 the foreground.
 */
public final class LayerClickListener implements View.OnClickListener
{
    public final int tag;

    public final EditFragment fragment;


    public LayerClickListener(int tag, EditFragment fragment)
    {
        this.tag = tag;

        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        switch (this.tag)
        {
            case 0:
                EditFragment.switchToBackground(this.fragment);
                break;
            case 1:
                EditFragment.switchToForeground(this.fragment);
                break;
            default:
                // Any tag other than 0 or 1 ends here, and throwing null raises a
                // NullPointerException.
                throw null;
        }
    }
}
