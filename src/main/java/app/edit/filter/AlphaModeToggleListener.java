/*
 * Cycles the alpha channel's comparison mode stored on the shared fragment each time its view is
 * clicked, and shows the matching operator name in a label. FilterApplyListener reads
 * aOperatorMode when it builds the alpha rule, so the filter uses whatever mode the last click
 * left.
 */
package app.edit.filter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

public final class AlphaModeToggleListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // Steps through 0, 1, 2, 3 and back to 0; from 3 the increment reaches 4 and the check
        // below resets it.
        this.fragment.aOperatorMode++;
        // Wraps at 4, so operatorNames must hold at least four entries.
        if (this.fragment.aOperatorMode == 4)
            this.fragment.aOperatorMode = 0;
        this.label.setText(this.fragment.operatorNames[this.fragment.aOperatorMode]);
    }

    public AlphaModeToggleListener(TextView label, EditFragment fragment,
                                   EditText redRange,
                                   EditText redValue,
                                   EditText greenRange,
                                   EditText greenValue,
                                   EditText blueRange,
                                   EditText blueValue,
                                   EditText alphaRange,
                                   EditText alphaValue) {
        this.label = label;
        this.fragment = fragment;
    }

    public final TextView label;
    public final EditFragment fragment;
}
