/*
 * Guards three grayscale weight input fields behind an unlock check and refills them when they are
 * left empty. The tag chosen at construction selects which default text is restored: 0, 1 or 2,
 * while any other tag makes every focus change throw a NullPointerException through throw null.
 * Gaining focus while the fragment is not unlocked opens an unlock dialog and drops focus again;
 * losing focus on an empty field writes that tag's default back.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import app.icon.ui.UnlockDialog;
import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

/**
 * グレースケールの重み入力欄用リスナー。tag によって既定値を切り替える。
 */
public final class GrayscaleWeightFocusListener implements View.OnFocusChangeListener
{
    public final int tag;

    public final EditText editText;
    public final EditFragment fragment;


    public GrayscaleWeightFocusListener(int tag, EditText editText, EditFragment fragment)
    {
        this.tag = tag;

        this.editText = editText;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus)
    {
        switch (this.tag)
        {
            case 0:
                /**
                 * ロックされている場合はフォーカスさせない
                 */
                if (hasFocus && !this.fragment.unlocked)
                {
                    new UnlockDialog().show(this.fragment.getParentFragmentManager(), "locked");
                    // Focus is cleared right after showing the dialog so the locked field never
                    // stays editable, and this can re-enter the listener with hasFocus false.
                    v.clearFocus();
                }

                /**
                 * フォーカスがなくなる場合は空ならば元に戻す
                 */
                else if (!hasFocus && this.editText.getText().length() == 0)
                {
                    // Only an empty field is restored; any non-empty text, numeric or not, is left
                    // as typed.
                    this.editText.setText("0.299");
                }
                break;
            case 1:
                /**
                 * ロックされている場合はフォーカスさせない
                 */
                if (hasFocus && !this.fragment.unlocked)
                {
                    new UnlockDialog().show(this.fragment.getParentFragmentManager(), "locked");
                    v.clearFocus();
                }

                /**
                 * フォーカスがなくなる場合は空ならば元に戻す
                 */
                else if (!hasFocus && this.editText.getText().length() == 0)
                {
                    this.editText.setText("0.587");
                }
                break;
            case 2:
                /**
                 * ロックされている場合はフォーカスさせない
                 */
                if (hasFocus && !this.fragment.unlocked)
                {
                    new UnlockDialog().show(this.fragment.getParentFragmentManager(), "locked");
                    v.clearFocus();
                }

                /**
                 * フォーカスがなくなる場合は空ならば元に戻す
                 */
                else if (!hasFocus && this.editText.getText().length() == 0)
                {
                    this.editText.setText("0.114");
                }
                break;
            default:
                throw null;
        }//End of the switch statement
    }
}
