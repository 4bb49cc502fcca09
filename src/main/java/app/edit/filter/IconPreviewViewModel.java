/*
 * Holds the icon being edited and publishes its background, foreground and composite bitmaps to
 * observers. The constructor reads theme colors and the saved sizes, builds the starting
 * background and creates the icon holder. The two setters change a layer and then call
 * publishBitmaps, so all three LiveData values, including a freshly computed composite, stay in
 * step. getScaledBitmap renders the composite at scalePercent of the background size.
 */
package app.edit.filter;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import app.icon.store.Icon;
import jp.gr.java_conf.hdak.iconify.R;

public final class IconPreviewViewModel extends AndroidViewModel {
    public int bgColor;
    public int primaryColor;
    public int darkColor;
    public int accentColor;
    public final Resources resources;
    /**
     * Percentage used by getScaledBitmap. It starts at 100, the full background size.
     */
    public int scalePercent;
    @NonNull
    public Icon editor;
    @NonNull
    public MutableLiveData<Bitmap> bgMutable;
    @NonNull
    public MutableLiveData<Bitmap> fgMutable;
    @NonNull
    public MutableLiveData<Bitmap> fullMutable;
    /**
     * Read-only views of the three mutable holders, exposed to observers.
     */
    @NonNull
    public LiveData<Bitmap> bgLive;
    @NonNull
    public LiveData<Bitmap> fgLive;
    @NonNull
    public LiveData<Bitmap> fullLive;

    public IconPreviewViewModel(@NonNull Application application) {
        super(application);
        this.bgColor = ContextCompat.getColor(application, R.color.colorBackground);

        this.primaryColor = ContextCompat.getColor(application, R.color.colorPrimary);

        this.darkColor = ContextCompat.getColor(application, R.color.colorPrimaryDark);

        this.accentColor = ContextCompat.getColor(application, R.color.colorAccent);

        Resources resources = application.getResources();
        this.resources = resources;
        this.scalePercent = 100;
        // 72 dp in pixels, used when no size was saved. A density of 2 gives 144.
        int defaultSize = (int) (72 * resources.getDisplayMetrics().density);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        int bgSize = preferences.getInt("bg_size", defaultSize);
        int fgSize = preferences.getInt("fg_size", defaultSize);

        Bitmap bgSrc;
        // Before API 26 the starting background is a blank transparent bitmap rather than the
        // colored square.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bgSrc = createDefaultBackground(bgSize);
        } else {
            bgSrc = Bitmap.createBitmap(bgSize, bgSize, Bitmap.Config.ARGB_8888);
        }
        this.editor = new Icon(0, null, null, bgSize, bgSrc, 0, 0, fgSize, null, 0, 0, null, 0, 0, 16231);

        this.bgMutable = new MutableLiveData<>(editor.background);
        this.fgMutable = new MutableLiveData<>(editor.foreground);
        // Each holder starts with the icon's current state. Later changes reach observers only
        // through publishBitmaps.
        this.fullMutable = new MutableLiveData<>(editor.composite());
        this.bgLive = bgMutable;
        this.fgLive = fgMutable;
        this.fullLive = fullMutable;
    }

    /**
     * The colorBackground square, size × size, as the first background and the image menu's
     * "default" make it. API 26 and later only.
     */
    @NonNull
    public final Bitmap createDefaultBackground(int size) {
        ShapeDrawable bgSrcDrawable = new ShapeDrawable(new RectShape());
        bgSrcDrawable.getPaint().setColor(bgColor);
        Bitmap foregroundSrcImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The colored shape is the adaptive icon's background layer and a blank bitmap of the same
        // size is its foreground, so the rendered bitmap shows only the background color.
        AdaptiveIconDrawable adaptiveIcon = new AdaptiveIconDrawable(bgSrcDrawable, new BitmapDrawable(resources, foregroundSrcImage));
        return DrawableKt.toBitmap(adaptiveIcon, size, size, null);
    }

    public final void setBackgroundBitmap(@NonNull Bitmap bitmap) {
        Icon backgroundEditor = this.editor;
        if (backgroundEditor == null) {
            throw null;
        } else {
            backgroundEditor.background = bitmap;
            publishBitmaps();
        }
    }

    public final void setForegroundBitmap(@NonNull Bitmap bitmap) {
        Icon foregroundEditor = this.editor;
        if (foregroundEditor == null) {
            throw null;
        } else {
            foregroundEditor.foreground = bitmap;
            publishBitmaps();
        }
    }

    @NonNull
    public final Bitmap getScaledBitmap() {
        Icon icon = editor;
        // Integer math truncates: a bgSize of 144 gives 108 at 75 percent and 47 at 33 percent.
        int size = (icon.bgSize * scalePercent) / 100;
        return Bitmap.createScaledBitmap(icon.composite(), size, size, true);
    }

    /**
     * Call this after any change to the icon's layers. LiveData.setValue must run on the main
     * thread.
     */
    public final void publishBitmaps() {
        bgMutable.setValue(editor.background);
        fgMutable.setValue(editor.foreground);
        fullMutable.setValue(editor.composite());
    }

}
