/*
 * Switches the green channel's value field between an absolute number and a percentage of the
 * green from value, flipping gPercent on the fragment and converting the text in place. The label
 * shows % while percent mode is on and is blank otherwise. FilterApplyListener reads gPercent
 * together with this field when it builds the green rule.
 */
package app.edit.filter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import jp.gr.java_conf.hdak.iconify.util.Utils;

import kotlin.math.MathKt;

public final class GreenPercentToggleListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        String result = "";
        // The flag flips first, so the branch below converts into the new mode; the flag stays
        // flipped and the label updates even when conversion fails.
        this.fragment.gPercent = !this.fragment.gPercent;
        if (this.fragment.gPercent) {
            result = "%";
            try {
                int base = Utils.intValue(EditFragment.getGEditFrom(this.fragment));
                int value = Utils.intValue(this.valueEdit);
                // For example, value 64 with base 128 gives 50. A base of 0 leaves the value as
                // it is.
                float percentage = (float) value * 100 / base;
                if (base != 0)
                    this.valueEdit.setText(String.valueOf(MathKt.roundToInt(percentage)));
            } catch (IllegalArgumentException e) {
                // Leave the value as it is when a field does not hold a number
            }
        } else {
            try {
                int base = Utils.intValue(EditFragment.getGEditFrom(this.fragment));
                int percentage = Utils.intValue(this.valueEdit);
                // Converts back to an absolute value: 50 percent of a base of 200 gives 100, and
                // 25 percent of 250 gives 62.5, which roundToInt turns into 63. A base of 0 gives
                // 0 here.
                float value = (float) percentage * base / 100.0F;
                this.valueEdit.setText(String.valueOf(MathKt.roundToInt(value)));
            } catch (NumberFormatException e) {
                // Leave the value as it is when a field does not hold a number
            }
        }
        this.label.setText(result);
    }

    public GreenPercentToggleListener(TextView label, EditFragment fragment,
                                      EditText redRange,
                                      EditText redValue,
                                      EditText greenRange,
                                      EditText valueEdit,
                                      EditText blueRange,
                                      EditText blueValue,
                                      EditText alphaRange,
                                      EditText alphaValue) {
        this.label = label;
        this.fragment = fragment;
        this.valueEdit = valueEdit;
    }

    public final TextView label;
    public final EditFragment fragment;
    public final EditText valueEdit;
}
