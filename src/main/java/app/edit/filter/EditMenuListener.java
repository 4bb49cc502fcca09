/*
 * Handles a popup menu choice by adding a section to the given layout through static helpers on
 * the fragment. Item id 1 adds the picker section, 2 the blur section and 3 the gray section, and
 * each helper gets both the fragment and the layout passed in at construction.
 */
package app.edit.filter;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import androidx.appcompat.widget.PopupMenu;

public final class EditMenuListener implements PopupMenu.OnMenuItemClickListener {
    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        switch (it.getItemId()) {
            case 1:
                EditFragment.addPickerSection(this.fragment, this.layout);
                break;
            case 2:
                EditFragment.buildBlurSection(this.fragment, this.layout);
                break;
            case 3:
                EditFragment.buildGraySection(this.fragment, this.layout);
                break;
        }
        // Any other id does nothing, yet the click still counts as handled because true is
        // returned in every case.
        return true;
    }

    public EditMenuListener(LinearLayout layout, PopupMenu popup,
                            EditFragment fragment,
                            EditText redRange,
                            EditText redValue,
                            EditText greenRange,
                            EditText greenValue,
                            EditText blueRange,
                            EditText blueValue,
                            EditText alphaRange,
                            EditText alphaValue) {
        this.layout = layout;
        this.fragment = fragment;
    }

    public final LinearLayout layout;
    public final EditFragment fragment;
}
