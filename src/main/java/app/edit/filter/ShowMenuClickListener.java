/*
 * Shows the popup menu on click when the fragment is unlocked. When it is locked, the unlock
 * dialog appears instead and the menu stays closed.
 */
package app.edit.filter;

import android.view.View;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import app.icon.ui.UnlockDialog;
import androidx.appcompat.widget.PopupMenu;

public final class ShowMenuClickListener implements View.OnClickListener {

    public final PopupMenu popupMenu;
    public final EditFragment fragment;

    /**
     * Only the menu and the fragment are stored; the sigma field is not.
     */
    public ShowMenuClickListener(PopupMenu popupMenu, EditFragment fragment, EditText sigmaField) {
        this.popupMenu = popupMenu;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        if (fragment.unlocked) {
            popupMenu.show();
        } else {
            new UnlockDialog().show(fragment.getParentFragmentManager(), "locked");
        }
    }

}
