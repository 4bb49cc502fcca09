/*
 * Sets the gallery fragment's base bitmap from the item chosen in a style popup, then shows that
 * bitmap in the fragment's preview. Ids 3 to 6 decode one of four bundled drawables. Id 7 renders
 * an adaptive icon filled with the background color, and id 8 uses a blank transparent square. Id
 * 1 hands off to the fragment's pickBaseImage and returns at once, so the preview is not refreshed
 * here. Any other id, and id 7 below Android 8.0, leaves the base bitmap and preview unchanged.
 */
package app.gallery.importer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableKt;

import jp.gr.java_conf.hdak.iconify.R;
import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment;

import kotlin.jvm.internal.Intrinsics;

import androidx.appcompat.widget.PopupMenu;

public final class IconStyleMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final GalleryFragment fragment;
    /**
     * Edge length in pixels of the bitmaps built for ids 7 and 8; it must be positive, since
     * Bitmap.createBitmap rejects zero or negative sizes.
     */
    public final int size;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Intrinsics.checkExpressionValueIsNotNull(menuItem, "it");
        switch (menuItem.getItemId()) {
            case 1:
                GalleryFragment.pickBaseImage(this.fragment);
                return true;
            case 3:
                GalleryFragment galleryFragment = this.fragment;
                // The decoded bitmap takes the drawable's own dimensions scaled for screen
                // density, not the size field.
                Bitmap decodeResource = BitmapFactory.decodeResource(galleryFragment.getResources(), R.drawable.circle);
                Intrinsics.checkExpressionValueIsNotNull(decodeResource, "BitmapFactory.decodeReso…urces, R.drawable.circle)");
                galleryFragment.baseBitmap = decodeResource;
                break;
            case 4:
                GalleryFragment galleryFragment2 = this.fragment;
                Bitmap decodeResource2 = BitmapFactory.decodeResource(galleryFragment2.getResources(), R.drawable.circle_dark);
                Intrinsics.checkExpressionValueIsNotNull(decodeResource2, "BitmapFactory.decodeReso…, R.drawable.circle_dark)");
                galleryFragment2.baseBitmap = decodeResource2;
                break;
            case 5:
                GalleryFragment galleryFragment3 = this.fragment;
                Bitmap decodeResource3 = BitmapFactory.decodeResource(galleryFragment3.getResources(), R.drawable.rounded_square);
                Intrinsics.checkExpressionValueIsNotNull(decodeResource3, "BitmapFactory.decodeReso….drawable.rounded_square)");
                galleryFragment3.baseBitmap = decodeResource3;
                break;
            case 6:
                GalleryFragment galleryFragment4 = this.fragment;
                Bitmap decodeResource4 = BitmapFactory.decodeResource(galleryFragment4.getResources(), R.drawable.rounded_square_dark);
                Intrinsics.checkExpressionValueIsNotNull(decodeResource4, "BitmapFactory.decodeReso…able.rounded_square_dark)");
                galleryFragment4.baseBitmap = decodeResource4;
                break;
            case 7:
                // AdaptiveIconDrawable exists only from Android 8.0, so older devices skip this
                // item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                    Paint paint = shapeDrawable.getPaint();
                    Intrinsics.checkExpressionValueIsNotNull(paint, "paint");
                    Activity activity = this.fragment.requireActivity();
                    Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
                    paint.setColor(ContextCompat.getColor(activity.getApplication(), R.color.colorBackground));
                    int bitmapSize = this.size;
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.fragment.getResources(), Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888));
                    GalleryFragment galleryFragment5 = this.fragment;
                    // The colored rectangle is the background layer and the empty bitmap is the
                    // foreground, so the result is the system icon mask filled with the background
                    // color.
                    AdaptiveIconDrawable adaptiveIconDrawable = new AdaptiveIconDrawable(shapeDrawable, bitmapDrawable);
                    int iconSize = this.size;
                    // toBitmap draws at size by size; e.g. size 192 gives a 192 x 192 ARGB_8888
                    // bitmap of 147,456 bytes.
                    galleryFragment5.baseBitmap = DrawableKt.toBitmap(adaptiveIconDrawable, iconSize, iconSize, null);
                    break;
                } else {
                    return true;
                }
            case 8:
                GalleryFragment galleryFragment6 = this.fragment;
                int side = this.size;
                // A new ARGB_8888 bitmap starts fully transparent, so the base is empty.
                Bitmap createBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                Intrinsics.checkExpressionValueIsNotNull(createBitmap, "Bitmap.createBitmap(size… Bitmap.Config.ARGB_8888)");
                galleryFragment6.baseBitmap = createBitmap;
                break;
            default:
                return true;
        }
        // Only the cases that break out of the switch reach this line, so the preview shows the
        // bitmap just set.
        GalleryFragment.getPreviewView(this.fragment).setImageBitmap(GalleryFragment.getBaseBitmap(this.fragment));
        return true;
    }

    public IconStyleMenuListener(GalleryFragment galleryFragment, int size) {
        this.fragment = galleryFragment;
        this.size = size;
    }
}
