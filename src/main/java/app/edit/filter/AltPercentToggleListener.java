package app.edit.filter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import jp.gr.java_conf.hdak.iconify.util.Utils;

import kotlin.math.MathKt;

/**
 * Toggles the alpha value field between an absolute number and a percentage of the base field.
 */
public final class AltPercentToggleListener implements View.OnClickListener {

    public final TextView unitLabel;
    public final EditFragment fragment;
    public final EditText valueField;

    public AltPercentToggleListener(TextView unitLabel, EditFragment fragment, EditText redRange, EditText redValue, EditText greenRange, EditText greenValue, EditText blueRange, EditText blueValue, EditText alphaRange, EditText valueField) {
        this.unitLabel = unitLabel;
        this.fragment = fragment;
        this.valueField = valueField;
    }

    // Switches the value between an absolute number and a percentage of the base field
    @Override
    public final void onClick(View v) {
        fragment.aPercent = !fragment.aPercent;
        // Absolute to percent: 18 with base 72 becomes 25. A base of 0 leaves the value as it is.
        if (fragment.aPercent) {
            try {
                int base = Utils.intValue(EditFragment.getAEditFrom(fragment));
                int p =  Utils.intValue(valueField);
                if (base != 0)
                    valueField.setText(String.valueOf(MathKt.roundToInt(p * 100f / base)));
            } catch (IllegalArgumentException ignore) {
            }
            unitLabel.setText("%");
        } else {
            try {
                int base = Utils.intValue(EditFragment.getAEditFrom(fragment));
                int p =  Utils.intValue(valueField);
                // Percent to absolute: 25 with base 72 gives 18.
                valueField.setText(String.valueOf(MathKt.roundToInt(p * (float) base / 100f)));
            } catch (NumberFormatException ignore) {
            }
            unitLabel.setText("");
        }
    }

}
