package unnamed;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

/**
 * Size and offset fields: leaving the field applies its value as the Done key does. The tags are
 * those of EditActionListener: 0 foreground size, 1 foreground X offset, 2 foreground Y offset,
 * 3 background size, 4 background X offset, 5 background Y offset.
 */
public final class ValueFocusListener implements View.OnFocusChangeListener
{
    public final int tag;

    public final EditText editText;
    public final EditFragment fragment;


    public ValueFocusListener(int tag, EditText editText, EditFragment fragment)
    {
        this.tag = tag;

        this.editText = editText;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus)
    {
        // Acts only on focus loss, through the Done handling of the same tag.
        if (!hasFocus)
        {
            new EditActionListener(this.tag, this.editText, this.fragment)
                    .onEditorAction(this.editText, EditorInfo.IME_ACTION_DONE, null);
        }
    }
}
