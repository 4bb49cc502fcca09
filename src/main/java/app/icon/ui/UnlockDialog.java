/*
 * Dialog shown when a locked feature is used. It offers to open the app's Google Play listing or
 * to cancel.
 */
package app.icon.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.gr.java_conf.hdak.iconify.R;

public final class UnlockDialog extends DialogFragment {

    /**
     * Set this before showing the dialog to get the update message instead of the lock message.
     */
    public boolean updateRequired;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(updateRequired ? R.string.update : R.string.lock);
        builder.setPositiveButton("Google Play", (ignore, ignore2) -> {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.certificate.iconify");
            Fragment fragment = this;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity needs an attached host, so a click after the fragment is detached
            // throws an error that names the fragment.
            Object host = fragment.getHost();
            if (host == null) {
                throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
            }
            fragment.startActivity(intent);
        });
        // Cancel uses a shared listener that does nothing, and the dialog dismisses itself.
        builder.setNegativeButton("Cancel", DismissListener.INSTANCE);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
