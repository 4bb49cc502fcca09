/*
 * Routes a touch on one of two layer views to the fragment: tag 0 switches editing to the
 * foreground and tag 1 to the background. Both then pass the view to hideKeyboardAndFocus, whose
 * result decides whether the touch counts as consumed.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

public final class LayerTouchListener implements View.OnTouchListener
{
    public final int tag;

    public final EditFragment fragment;


    public LayerTouchListener(int tag, EditFragment fragment)
    {
        this.tag = tag;

        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        switch (this.tag)
        {
            case 0:
                EditFragment.switchToForeground(this.fragment);
                return EditFragment.hideKeyboardAndFocus(this.fragment, view);
            case 1:
                EditFragment.switchToBackground(this.fragment);
                return EditFragment.hideKeyboardAndFocus(this.fragment, view);
        }

        throw null;
    }
}
