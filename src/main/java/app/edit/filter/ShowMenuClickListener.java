package app.edit.filter;

import android.view.View;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import app.icon.ui.UnlockDialog;
import n.b.q.p0;

public final class ShowMenuClickListener implements View.OnClickListener {

    public final p0 popupMenu;
    public final EditFragment fragment;

    public ShowMenuClickListener(p0 popupMenu, EditFragment fragment, EditText alphaField) {
        super();
        this.popupMenu = popupMenu;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        if (fragment.unlocked) {
            popupMenu.a();
        } else {
            new UnlockDialog().a(fragment.j(), "locked");
        }
    }

}
