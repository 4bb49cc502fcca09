/*
 * Turns a copy of the current layer grey using red, green and blue weights typed by the user,
 * keeps each pixel's alpha, and makes the result the new layer. An optional rectangular range
 * limits or excludes the converted pixels. The old layer goes onto the undo stack and redo is
 * cleared only after all three weights parse, so bad input leaves the history untouched.
 */
package app.edit.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import jp.gr.java_conf.hdak.iconify.util.Utils;

public final class GrayscaleListener implements View.OnClickListener {

    public final EditFragment fragment;
    public final EditText redField;
    public final EditText greenField;
    public final EditText blueField;

    public GrayscaleListener(EditFragment fragment, EditText redField, EditText greenField, EditText blueField) {
        this.fragment = fragment;
        this.redField = redField;
        this.greenField = greenField;
        this.blueField = blueField;
    }

    @Override
    public final void onClick(View it) {
        Bitmap targetImage = EditFragment.getLayerBitmapCopy(fragment);
        boolean regionIsChecked = EditFragment.getRangeEnabledBox(fragment).isChecked();
        boolean reverseIsChecked = EditFragment.getRangeExcludeBox(fragment).isChecked();
        int minX, minY, maxX, maxY;
        try {
            minX = Utils.intValue(EditFragment.getRangeFromX(fragment));
            minY = Utils.intValue(EditFragment.getRangeFromY(fragment));
            maxX = Utils.intValue(EditFragment.getRangeToX(fragment));
            maxY = Utils.intValue(EditFragment.getRangeToY(fragment));

        } catch (NumberFormatException e) {
            // Any unparsable bound disables the range, so every pixel is converted.
            minX = minY = Integer.MIN_VALUE;
            maxX = maxY = Integer.MAX_VALUE;
            regionIsChecked = false;
        }
        double rr, gg, bb;
        try {
            rr = Utils.doubleValue(redField);
            gg = Utils.doubleValue(greenField);
            bb = Utils.doubleValue(blueField);
        } catch (NumberFormatException e) {
            // An unparsable weight leaves the layer, undo and redo as they are.
            return;
        }
        // The pushed bitmap is a separate copy, so the filtering below never changes the saved
        // undo state.
        fragment.undoStack.add(targetImage.copy(Bitmap.Config.ARGB_8888, true));
        EditFragment.getUndoButton(fragment).setEnabled(true);
        fragment.redoStack.clear();
        EditFragment.getRedoButton(fragment).setEnabled(false);

        Bitmap bitmap = targetImage;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // One array serves as both input and output. This works because each grey value depends
        // only on its own pixel.
        int[] pixels = new int[height * width];
        bitmap.setPremultiplied(false);
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.setPremultiplied(true);

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                // With exclude off, only pixels inside the range are converted. With exclude on,
                // only pixels outside it are. Bounds are inclusive.
                if (regionIsChecked) {
                    boolean inRange = minX <= x && maxX >= x && minY <= y && maxY >= y;
                    if (inRange == reverseIsChecked) {
                        continue;
                    }
                }
                int index = y * width + x;
                int pixel = pixels[index];
                int alpha = Color.alpha(pixel);
                // Example: weights 0.299, 0.587, 0.114 on pure red give 76. The result is
                // clamped to 0-255, so weights summing above 1 stop at white.
                double weightedSum = Color.red(pixel) * rr + Color.green(pixel) * gg + Color.blue(pixel) * bb;
                // The cast truncates, so 127.9 becomes 127. A negative sum, which needs negative
                // weights, clamps to 0.
                int grey = (int) Math.max(0, Math.min(255, weightedSum));
                int argb = Color.argb(alpha, grey, grey, grey);
                pixels[index] = argb;
            }
        }

        // The pixels are written into a new bitmap, which then replaces the layer.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPremultiplied(false);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        result.setPremultiplied(true);
        EditFragment.setLayerBitmap(fragment, result);
    }
}
