/*
 * Applies a per-channel color filter to the fragment's current layer when its view is clicked. It
 * saves the layer for undo, builds one ChannelRule per channel from the fragment's fields,
 * operator modes and percent flags, reads an optional rectangle, and rewrites each qualifying
 * pixel whose enabled channels all match. The new pixels go into a fresh bitmap that replaces the
 * layer. Modes and percent flags come from the toggle listeners in this package, so whatever they
 * last set is what this pass uses.
 */
package app.edit.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import app.icon.store.ChannelRule;

import jp.gr.java_conf.hdak.iconify.util.Utils;

public final class FilterApplyListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        Bitmap targetImage = EditFragment.getLayerBitmapCopy(this.fragment);
        {
            // A mutable ARGB_8888 copy of the layer as it was before this filter is pushed for
            // undo, and the undo button is enabled because the stack now has an entry.
            List<Bitmap> undoStackRef = this.fragment.undoStack;
            Bitmap copy = targetImage.copy(Bitmap.Config.ARGB_8888, true);
            undoStackRef.add(copy);
            EditFragment.getUndoButton(this.fragment).setEnabled(true);
        }
        {
            this.fragment.redoStack.clear();
            EditFragment.getRedoButton(this.fragment).setEnabled(false);
        }
        // The red rule is enabled only when the getREditFrom field holds text and ranged only when
        // redRange holds text; both numbers are read with 0 as the default. Green, blue and alpha
        // follow the same steps with their own fields and fragment state.
        ChannelRule r = new ChannelRule();
        {
            CharSequence sequence = EditFragment.getREditFrom(this.fragment).getText();
            r.enabled = sequence.length() > 0;
            r.base = Utils.toIntOrDefault(EditFragment.getREditFrom(this.fragment), 0);
            CharSequence sequence2 = this.redRange.getText();
            r.ranged = sequence2.length() > 0;
            r.range = Utils.toIntOrDefault(this.redRange, 0);
            r.mode = this.fragment.rOperatorMode;
            String valueString = this.redValue.getText().toString();
            r.setValue(valueString);
            r.percent = this.fragment.rPercent;
        }
        ChannelRule g = new ChannelRule();
        {
            CharSequence sequence = EditFragment.getGEditFrom(this.fragment).getText();
            g.enabled = sequence.length() > 0;
            g.base = Utils.toIntOrDefault(EditFragment.getGEditFrom(this.fragment), 0);
            CharSequence sequence2 = this.greenRange.getText();
            g.ranged = sequence2.length() > 0;
            g.range = Utils.toIntOrDefault(this.greenRange, 0);
            g.mode = this.fragment.gOperatorMode;
            String valueString = this.greenValue.getText().toString();
            g.setValue(valueString);
            g.percent = this.fragment.gPercent;
        }
        ChannelRule b = new ChannelRule();
        {
            CharSequence sequence = EditFragment.getBEditFrom(this.fragment).getText();
            b.enabled = sequence.length() > 0;
            b.base = Utils.toIntOrDefault(EditFragment.getBEditFrom(this.fragment), 0);
            CharSequence sequence2 = this.blueRange.getText();
            b.ranged = sequence2.length() > 0;
            b.range = Utils.toIntOrDefault(this.blueRange, 0);
            b.mode = this.fragment.bOperatorMode;
            String valueString = this.blueValue.getText().toString();
            b.setValue(valueString);
            b.percent = this.fragment.bPercent;
        }
        ChannelRule a = new ChannelRule();
        {
            CharSequence sequence = EditFragment.getAEditFrom(this.fragment).getText();
            a.enabled = sequence.length() > 0;
            a.base = Utils.toIntOrDefault(EditFragment.getAEditFrom(this.fragment), 0);
            CharSequence sequence2 = this.alphaRange.getText();
            a.ranged = sequence2.length() > 0;
            a.range = Utils.toIntOrDefault(this.alphaRange, 0);
            a.mode = this.fragment.aOperatorMode;
            String valueString = this.alphaValue.getText().toString();
            a.setValue(valueString);
            a.percent = this.fragment.aPercent;
        }
        // The range checkbox is kept in step with the coordinate fields by the range focus and
        // done listeners; excluded turns the rectangle into the area to leave alone.
        boolean ranged = EditFragment.getRangeEnabledBox(this.fragment).isChecked();
        boolean excluded = EditFragment.getRangeExcludeBox(this.fragment).isChecked();
        int fromX, fromY, toX, toY;
        // If any coordinate fails to parse, the range is switched off and the bounds widened to
        // the full int span, so every pixel is processed.
        try {
            fromX = Utils.intValue(EditFragment.getRangeFromX(this.fragment));
            fromY = Utils.intValue(EditFragment.getRangeFromY(this.fragment));
            toX = Utils.intValue(EditFragment.getRangeToX(this.fragment));
            toY = Utils.intValue(EditFragment.getRangeToY(this.fragment));
        } catch (NumberFormatException ignore) {
            fromX = Integer.MIN_VALUE;
            fromY = Integer.MIN_VALUE;
            toX = Integer.MAX_VALUE;
            toY = Integer.MAX_VALUE;
            ranged = false;
        }
        int height = targetImage.getHeight();
        int width = targetImage.getWidth();
        int[] pixels = new int[width * height];
        // The premultiplied flag is cleared only around the read and set again right after,
        // leaving the layer's flag as it was.
        targetImage.setPremultiplied(false);
        targetImage.getPixels(pixels, 0, width, 0, 0, width, height);
        targetImage.setPremultiplied(true);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With a range set, skip pixels outside it, or inside it when it is excluded
                if (ranged) {
                    // Bounds are inclusive. With x from 2 to 5 and excluded off, a pixel at x=6 is
                    // skipped; with excluded on, a pixel at x=3 with y in range is skipped
                    // instead.
                    if (fromX <= x && (toX >= x && fromY <= y && toY >= y)) {
                        if (excluded) {
                            continue;
                        }
                    } else if (!excluded) {
                        continue;
                    }
                }
                // Rows are stored one after another, width entries each, so in a 3-pixel-wide
                // image (x=1, y=2) sits at index 2*3+1 = 7.
                int index = y * width + x;
                int color = pixels[index];
                int alpha = Color.alpha(color);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                boolean matched;
                if (r.enabled) {
                    matched = r.matches(red);
                } else {
                    matched = true;
                }
                if (matched && g.enabled) {
                    matched = g.matches(green);
                }
                if (matched && b.enabled) {
                    matched = b.matches(blue);
                }
                // Parsed as (matched && a.enabled) ? a.matches(alpha) : matched, so alpha is
                // checked only when the other channels matched and the alpha rule is enabled.
                if (matched && a.enabled ? a.matches(alpha) : matched) {
                    // Every channel is resolved, enabled or not, and written back into the same
                    // slot; pixels that fail to match keep their original color.
                    pixels[index] = Color.argb(a.resolve(alpha), r.resolve(red), g.resolve(green), b.resolve(blue));
                }
            }
        }
        // The result goes into a new ARGB_8888 bitmap of the same size, written with the
        // premultiplied flag off and then set back, before it replaces the layer on the fragment.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPremultiplied(false);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        result.setPremultiplied(true);
        EditFragment.setLayerBitmap(this.fragment, result);
    }

    public FilterApplyListener(EditFragment fragment, EditText redRange, EditText redValue,
                               EditText greenRange, EditText greenValue,
                               EditText blueRange, EditText blueValue,
                               EditText alphaRange, EditText alphaValue) {
        this.fragment = fragment;
        this.redRange = redRange;
        this.redValue = redValue;
        this.greenRange = greenRange;
        this.greenValue = greenValue;
        this.blueRange = blueRange;
        this.blueValue = blueValue;
        this.alphaRange = alphaRange;
        this.alphaValue = alphaValue;
    }

    public final EditFragment fragment;
    public final EditText redRange;
    public final EditText redValue;
    public final EditText greenRange;
    public final EditText greenValue;
    public final EditText blueRange;
    public final EditText blueValue;
    public final EditText alphaRange;
    public final EditText alphaValue;
}
