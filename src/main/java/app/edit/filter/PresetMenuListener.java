/*
 * Fills the kernel size label and the σ field from one of three preset menu items, which the blur
 * filter then reads.
 */
package app.edit.filter;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import androidx.appcompat.widget.PopupMenu;

public final class PresetMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final TextView label;
    public final EditText valueField;

    public PresetMenuListener(TextView label, EditFragment fragment, EditText sigmaField) {
        this.label = label;
        valueField = sigmaField;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        // Item 1 sets size 3, item 2 size 5 and item 3 size 7, each with its own σ. Any other id
        // changes nothing but still returns true.
        int itemId = it.getItemId();
        if (itemId != 1) {
            if (itemId != 2) {
                if (itemId != 3) {
                    return true;
                }
                label.setText("7");
                valueField.setText("1.2256");
                return true;
            }
            label.setText("5");
            valueField.setText("1.0565");
            return true;
        }
        label.setText("3");
        valueField.setText("0.8493");
        return true;
    }

}
