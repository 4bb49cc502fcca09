package app.edit.filter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import jp.gr.java_conf.hdak.iconify.util.Utils;

import kotlin.math.MathKt;

/**
 * Toggles the blue value field between an absolute number and a percentage of the base field.
 */
public final class PercentToggleListener implements View.OnClickListener {

    public final TextView unitLabel;
    public final EditFragment fragment;
    public final EditText valueField;

    public PercentToggleListener(TextView unitLabel, EditFragment fragment, EditText redRange, EditText redValue, EditText greenRange, EditText greenValue, EditText blueRange, EditText valueField, EditText alphaRange, EditText alphaValue) {
        this.unitLabel = unitLabel;
        this.fragment = fragment;
        this.valueField = valueField;
    }

    // Switches the value between an absolute number and a percentage of the base field
    @Override
    public final void onClick(View v) {
        fragment.bPercent = !fragment.bPercent;
        // The mode flag flips first, so this branch converts absolute to percent. Example: value
        // 36 with base 72 becomes 50. A base of 0 leaves the value as it is.
        if (fragment.bPercent) {
            try {
                int base = Utils.intValue(EditFragment.getBEditFrom(fragment));
                int p = Utils.intValue(valueField);
                if (base != 0)
                    valueField.setText(String.valueOf(MathKt.roundToInt(((float) p) * 100f / base)));
            } catch (IllegalArgumentException ignore) {
            }
            unitLabel.setText("%");
        } else {
            try {
                // Reverse conversion: 50 percent of base 72 becomes 36.
                int base = Utils.intValue(EditFragment.getBEditFrom(fragment));
                int p = Utils.intValue(valueField);
                valueField.setText(String.valueOf(MathKt.roundToInt((((float) p) * base) / 100f)));
            } catch (NumberFormatException ignore) {
            }
            unitLabel.setText("");
        }
    }

}
