/*
 * Reverts to the most recent saved layer. The current layer goes onto the redo stack, the last
 * undo entry becomes the layer, and the undo button is disabled once that stack runs out.
 */
package app.edit.filter;

import android.view.View;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import kotlin.collections.CollectionsKt;

public final class UndoListener implements View.OnClickListener {

    public final EditFragment fragment;

    public UndoListener(EditFragment fragment, EditText redRange, EditText redValue, EditText greenRange, EditText greenValue, EditText blueRange, EditText blueValue, EditText alphaRange, EditText alphaValue) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        // An empty undo stack makes the click do nothing, leaving both stacks and both buttons as
        // they are.
        if (!fragment.undoStack.isEmpty()) {
            fragment.redoStack.add(EditFragment.getLayerBitmapCopy(fragment));
            EditFragment.getRedoButton(fragment).setEnabled(true);
            EditFragment.setLayerBitmap(fragment, CollectionsKt.last(fragment.undoStack));
            // Drops the entry that was just restored
            fragment.undoStack.remove(CollectionsKt.getLastIndex(fragment.undoStack));
            if (fragment.undoStack.isEmpty()) {
                EditFragment.getUndoButton(fragment).setEnabled(false);
            }
        }
    }

}
