/*
 * Steps the preview zoom of the edit view model by 25 percent per click and redraws the preview
 * with the rescaled bitmap; tag 0 zooms in, tag 1 zooms out, and other tags throw.
 */
package unnamed;

import android.view.View;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

public final class ZoomClickListener implements View.OnClickListener
{
    public final int tag;

    public final EditFragment fragment;


    public ZoomClickListener(int tag, EditFragment fragment)
    {
        this.tag = tag;

        this.fragment = fragment;
    }


    @Override
    public final void onClick(View v)
    {
        switch (this.tag)
        {
            case 0:    // ボタン「拡大」
                EditFragment.getEditViewModel(this.fragment).scalePercent += 25;

                EditFragment.getPreviewView(this.fragment).setImageBitmap(EditFragment.getEditViewModel(this.fragment).getScaledBitmap());
                break;
            case 1:    // ボタン「縮小」
                // Shrinking stops at 100: from 150, two clicks give 125 then 100, and further
                // clicks change nothing and skip the redraw.
                if (EditFragment.getEditViewModel(this.fragment).scalePercent > 100)
                {
                    EditFragment.getEditViewModel(this.fragment).scalePercent -= 25;

                    EditFragment.getPreviewView(this.fragment).setImageBitmap(EditFragment.getEditViewModel(this.fragment).getScaledBitmap());
                }
                break;
            default:
                throw null;
        }//End of the switch statement
    }
}
