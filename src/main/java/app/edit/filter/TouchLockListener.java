package app.edit.filter;

import android.view.MotionEvent;
import android.view.View;

import app.icon.ui.UnlockDialog;
import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

/**
 * Swallows every touch on a locked view and shows the unlock dialog once per gesture.
 */
public final class TouchLockListener implements View.OnTouchListener {

    public final EditFragment fragment;

    public TouchLockListener(EditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (fragment.unlocked) return false;
        // Only ACTION_UP opens the dialog, so a single tap opens one dialog instead of one per move
        // event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            new UnlockDialog().show(fragment.getParentFragmentManager(), "locked");
        }
        // Returning true consumes the event, so the underlying view never reacts while locked.
        return true;
    }

}
