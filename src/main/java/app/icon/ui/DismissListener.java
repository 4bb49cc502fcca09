package app.icon.ui;

import android.content.DialogInterface;

/**
 * Shared listener for buttons that only need to close the dialog.
 */
public final class DismissListener implements DialogInterface.OnClickListener {

    public static final DismissListener INSTANCE = new DismissListener();

    // Nothing to do; the dialog closes itself
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
