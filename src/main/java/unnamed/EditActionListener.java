package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;
import jp.gr.java_conf.hdak.iconify.util.Utils;

/**
 * EditFragment の入力欄用リスナー。tag によって対象の項目を切り替える。
 */
public final class EditActionListener implements TextView.OnEditorActionListener
{
    public final int tag;

    public final EditText editText;
    public final EditFragment fragment;


    public EditActionListener(int tag, EditText editText, EditFragment fragment)
    {
        this.tag = tag;

        this.editText = editText;
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        var ret = false;

        // The tag picks the field this listener writes: 0 foreground size, 1 foreground X offset,
        // 2 foreground Y offset, 3 background size, 4 background X offset, 5 background Y offset.
        switch (this.tag)
        {
            case 0:
                // Only the Done action is handled. Other IME actions return false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // 空でない場合は数値を読み取り、サイズを設定する
                    if (this.editText.getText().length() > 0)
                    {
                        // Size goes through setFgSize rather than a direct field write, unlike the
                        // offsets below. An empty field is never parsed here; it is refilled from
                        // the model instead.
                        EditFragment.setFgSize(this.fragment, Utils.toIntOrDefault(this.editText, 0));
                    }

                    // 空の場合は元に戻す
                    else
                    {
                        this.editText.setText(String.valueOf(EditFragment.getEditViewModel(this.fragment).editor.fgSize));
                    }

                    // Returning true consumes the Done action, so the keyboard's default handling
                    // is skipped.
                    ret = true;
                }
                break;
            case 1:
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    this.fragment.isSaved = false;
                    // The offset is written to the editor first, then publishBitmaps() is called so
                    // the new value takes effect. Skipping it would leave the change unapplied.
                    EditFragment.getEditViewModel(this.fragment).editor.fgOffsetX = Utils.toIntOrDefault(this.editText, 0);
                    EditFragment.getEditViewModel(this.fragment).publishBitmaps();
                    ret = true;
                }
                break;
            case 2:
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    this.fragment.isSaved = false;
                    EditFragment.getEditViewModel(this.fragment).editor.fgOffsetY = Utils.toIntOrDefault(this.editText, 0);
                    EditFragment.getEditViewModel(this.fragment).publishBitmaps();
                    ret = true;
                }
                break;
            case 3:
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // 空でない場合は数値を読み取り、サイズを設定する
                    if (this.editText.getText().length() > 0)
                    {
                        // This mirrors tag 0 for the background size, including restoring the
                        // model value when the field is empty.
                        EditFragment.setBgSize(this.fragment, Utils.toIntOrDefault(this.editText, 0));
                    }

                    // 空の場合は元に戻す
                    else
                    {
                        this.editText.setText((String.valueOf(EditFragment.getEditViewModel(this.fragment).editor.bgSize)));
                    }

                    ret = true;
                }
                break;
            case 4:
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    this.fragment.isSaved = false;

                    this.fragment.editViewModel.editor.bgOffsetX = Utils.toIntOrDefault(this.editText, 0);
                    // isSaved is cleared (edits pending) before the offset is stored and
                    // applied. The offset fields have no empty check, so an empty field is passed
                    // to toIntOrDefault as is and becomes 0.
                    EditFragment.getEditViewModel(this.fragment).publishBitmaps();
                    ret = true;
                }
                break;
            case 5:
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    this.fragment.isSaved = false;

                    this.fragment.editViewModel.editor.bgOffsetY = Utils.toIntOrDefault(this.editText, 0);
                    EditFragment.getEditViewModel(this.fragment).publishBitmaps();
                    ret = true;
                }
                break;
            default:
                // Throwing null raises a NullPointerException, so an unknown tag fails at once
                // rather than being ignored.
                throw null;
        }

        return ret;
    }
}
