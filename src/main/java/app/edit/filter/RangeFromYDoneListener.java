/*
 * Re-syncs the range checkbox when the keyboard's done action is sent from the field this listener
 * is attached to, checking it exactly when isRangeFilled reports the range filled.
 * FilterApplyListener reads that checkbox to decide whether to limit the filter to a rectangle.
 */
package app.edit.filter;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

public final class RangeFromYDoneListener implements TextView.OnEditorActionListener {
    @Override
    public final boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
        @SuppressWarnings("UnusedAssignment")
        boolean result = false;
        // Only IME_ACTION_DONE is handled and returns true; any other action returns false so the
        // default handling still runs.
        switch (keyCode) {
            case EditorInfo.IME_ACTION_DONE:
                EditFragment.getRangeEnabledBox(this.fragment)
                        .setChecked(EditFragment.isRangeFilled(this.fragment));
                result = true;
                break;
        }
        return result;
    }

    public RangeFromYDoneListener(EditFragment fragment,
                               EditText redRange,
                               EditText redValue,
                               EditText greenRange,
                               EditText greenValue,
                               EditText blueRange,
                               EditText blueValue,
                               EditText alphaRange,
                               EditText alphaValue) {
        this.fragment = fragment;
    }

    public final EditFragment fragment;
}
