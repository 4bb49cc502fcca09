/*
 * Re-syncs the range checkbox when the field this listener is attached to loses focus, checking it
 * exactly when isRangeFilled reports the range filled. Gaining focus changes nothing.
 * FilterApplyListener reads that checkbox to decide whether to limit the filter to a rectangle.
 */
package app.edit.filter;

import android.view.View;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

public final class RangeToYFocusListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus)
            EditFragment.getRangeEnabledBox(this.fragment)
                    .setChecked(EditFragment.isRangeFilled(this.fragment));
    }

    public RangeToYFocusListener(EditFragment fragment,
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
