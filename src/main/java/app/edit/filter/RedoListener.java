/*
 * Reapplies the most recently undone layer. The current layer is saved onto the undo stack, the
 * last redo entry becomes the layer, and the redo button is disabled once that stack runs out.
 */
package app.edit.filter;

import android.view.View;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import kotlin.collections.CollectionsKt;

public final class RedoListener implements View.OnClickListener {

    public final EditFragment fragment;

    public RedoListener(EditFragment fragment, EditText redRange, EditText redValue, EditText greenRange, EditText greenValue, EditText blueRange, EditText blueValue, EditText alphaRange, EditText alphaValue) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        // An empty redo stack makes the click do nothing, leaving both stacks and both buttons as
        // they are.
        if (!fragment.redoStack.isEmpty()) {
            fragment.undoStack.add(EditFragment.getLayerBitmapCopy(fragment));
            EditFragment.getUndoButton(fragment).setEnabled(true);
            EditFragment.setLayerBitmap(fragment, CollectionsKt.last(fragment.redoStack));
            // Drops the entry that was just restored
            fragment.redoStack.remove(CollectionsKt.getLastIndex(fragment.redoStack));
            if (fragment.redoStack.isEmpty()) {
                EditFragment.getRedoButton(fragment).setEnabled(false);
            }
        }
    }

}
