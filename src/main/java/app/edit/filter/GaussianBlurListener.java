/*
 * Applies a Gaussian blur to a copy of the current layer and makes the result the new layer. The
 * kernel width comes from the size label and σ from the sigma field. An optional rectangular range
 * limits or excludes the blurred pixels. The old layer is pushed onto the undo stack and redo is
 * cleared only once σ parses and is nonzero, so a rejected input leaves the history untouched.
 */
package app.edit.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;

import jp.gr.java_conf.hdak.iconify.util.Utils;

public final class GaussianBlurListener implements View.OnClickListener {

    public final EditFragment fragment;
    public final TextView sizeField;
    public final EditText sigmaField;

    public GaussianBlurListener(EditFragment fragment, TextView sizeField, EditText sigmaField) {
        this.fragment = fragment;
        this.sizeField = sizeField;
        this.sigmaField = sigmaField;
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
            // Any unparsable range bound turns the range off, so the whole layer is blurred.
            minX = minY = Integer.MIN_VALUE;
            maxX = maxY = Integer.MAX_VALUE;
            regionIsChecked = false;
        }

        // n is the kernel width and radius is n / 2, so an odd size such as 3, 5 or 7 gives
        // offsets from -radius to +radius around each pixel.
        int n = Integer.parseInt(this.sizeField.getText().toString());
        double sigma;
        try {
            sigma = Utils.doubleValue(sigmaField);
        } catch (NumberFormatException e) {
            // An empty or unparsable σ leaves the layer and the undo history as they are.
            return;
        }
        if (sigma == 0) {
            // σ 0 blurs nothing, so the layer and the undo history stay as they are.
            return;
        }
        double variance = sigma * sigma;
        double div = 1.0D / Math.sqrt(2.0 * Math.PI * variance);
        int radius = n / 2;
        double[] vec = new double[n];

        // One 1-D Gaussian weight is built for each offset i - radius. The 2-D kernel is the outer
        // product of this vector with itself.
        for (int i = 0; i < n; ++i) {
            double move = Math.pow(i - radius, 2);
            double value = Math.pow(Math.E, -(move / (2.0 * variance)));
            vec[i] = div * value;
        }

        double[][] kernel = new double[n][];

        for (int y = 0; y < n; ++y) {
            kernel[y] = new double[n];
        }

        // Scales the kernel so that its center weight becomes 1, which stays finite for a small σ
        double total = 1.0D / (vec[radius] * vec[radius]);

        int y;
        for (y = 0; y < n; ++y) {
            for (int x = 0; x < n; ++x) {
                // Example with σ 1 and n 3: each edge weight is e^-0.5 ≈ 0.607 of the center, so
                // the scaled rows are 0.368 0.607 0.368, then 0.607 1 0.607, then 0.368 0.607
                // 0.368.
                kernel[y][x] = total * (vec[y] * vec[x]);
            }
        }

        // The layer is saved before any pixel changes, so undo restores the unblurred image.
        fragment.undoStack.add(targetImage.copy(Bitmap.Config.ARGB_8888, true));
        EditFragment.getUndoButton(fragment).setEnabled(true);
        fragment.redoStack.clear();
        EditFragment.getRedoButton(fragment).setEnabled(false);

        // Gaussian Blur Algorithm
        Bitmap bitmap = targetImage;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        // Reads come only from source and writes go only to destination, so pixels that are
        // already blurred never feed into their neighbors.
        int[] source = new int[size];
        int[] destination = new int[size];
        bitmap.setPremultiplied(false);
        bitmap.getPixels(source, 0, width, 0, 0, width, height);
        // Pixels that are skipped keep their original values
        bitmap.getPixels(destination, 0, width, 0, 0, width, height);
        bitmap.setPremultiplied(true);

        for (y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                // With exclude off, pixels outside the range are skipped. With exclude on, pixels
                // inside it are skipped. Bounds are inclusive.
                if (regionIsChecked) {
                    boolean inRange = minX <= x && maxX >= x && minY <= y && maxY >= y;
                    if (inRange == reverseIsChecked) {
                       continue;
                    }
                }
                int start = -radius;
                double alphaSum = 0.0;
                double totalWeight = 0.0;
                double redSum = 0.0;
                double greenSum = 0.0;
                double blueSum = 0.0;

                for (int ky = 0; ky < n; ++ky) {
                    int dy = start + ky;
                    for (int kx = 0; kx < n; ++kx) {
                        int dx = start + kx;
                        int normalY = y + dy;
                        // Kernel taps that fall outside the image are dropped, and totalWeight
                        // sums only the taps that were used, so edge pixels are renormalized
                        // rather than darkened.
                        if (normalY >= 0 && height > normalY) {
                            int normalX = dx + x;
                            if (normalX >= 0 && width > normalX) {
                                int argb = source[normalY * width + normalX];
                                double weight = kernel[ky][kx];
                                alphaSum += Color.alpha(argb) * weight;
                                redSum += Color.red(argb) * weight;
                                greenSum += Color.green(argb) * weight;
                                blueSum += Color.blue(argb) * weight;
                                totalWeight += weight;
                            }
                        }
                    }
                }

                // Dividing by totalWeight cancels the kernel's scale. The center tap always lies
                // inside the image, so totalWeight is at least 1. The cast truncates toward zero.
                int a = (int) (alphaSum / totalWeight);
                int r = (int) (redSum / totalWeight);
                int g = (int) (greenSum / totalWeight);
                int b = (int) (blueSum / totalWeight);
                destination[y * width + x] = Color.argb(a, r, g, b);
            }
        }

        // The result goes into a fresh ARGB_8888 bitmap, which replaces the layer.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPremultiplied(false);
        bitmap.setPixels(destination, 0, width, 0, 0, width, height);
        bitmap.setPremultiplied(true);
        EditFragment.setLayerBitmap(fragment, bitmap);
    }
}
