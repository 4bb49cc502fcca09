/*
 * Opens the given popup menu on every click, without checking the fragment's lock state. Of the
 * constructor arguments, only the menu is stored.
 */
package app.edit.filter;

import android.view.View;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import androidx.appcompat.widget.PopupMenu;

public final class MenuShowListener implements View.OnClickListener {

    public final PopupMenu popupMenu;

    public MenuShowListener(PopupMenu popupMenu, EditFragment fragment, EditText redRange, EditText redValue, EditText greenRange, EditText greenValue, EditText blueRange, EditText blueValue, EditText alphaRange, EditText alphaValue) {
        this.popupMenu = popupMenu;
    }

    @Override
    public final void onClick(View it) {
        popupMenu.show();
    }

}
