/*
 * Blocks focus on a view while the edit fragment is locked. Gaining focus shows the unlock dialog
 * and then drops the focus again.
 */
package app.edit.filter;

import android.view.View;

import app.icon.ui.UnlockDialog;
import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

public final class FocusLockListener implements View.OnFocusChangeListener {

    public final EditFragment fragment;

    public FocusLockListener(EditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && !fragment.unlocked) {
            new UnlockDialog().show(fragment.getParentFragmentManager(), "locked");
            // Clearing focus keeps the locked field from being edited.
            v.clearFocus();
        }
    }
}
