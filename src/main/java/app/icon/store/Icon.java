/*
 * Holds one icon's settings (a background and a foreground bitmap, each with a size and a pixel
 * offset, plus id, name, tag and flag values) and renders them into one bitmap. composite() scales
 * both layers, places the background by its offsets, centres the foreground plus its offsets, and
 * alpha-blends it on top. The class travels between components as a Parcelable, and its fields are
 * written and read in one fixed order. The masked constructor and copy() build variants from a bit
 * mask with one bit per field, but the two use the mask in opposite ways.
 */
package app.icon.store;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import jp.gr.java_conf.hdak.iconify.util.Utils;

public final class Icon implements Parcelable {

    public int id;

    /**
     * Empty for icons built by IconDao.queryIcons; loadHistory fills it with the yyyyMMddHHmmss
     * time at which archiveIcon saved that version.
     */
    public String saved;

    public String name;

    public int bgSize;

    public Bitmap background;

    /**
     * Pixel shift of the scaled background inside the output; positive values move it right, and
     * bgOffsetY likewise moves it down.
     */
    public int bgOffsetX;

    public int bgOffsetY;

    public int fgSize;

    public Bitmap foreground;

    /**
     * Shift of the foreground away from the centre of the output, in pixels; fgOffsetY works the
     * same way vertically.
     */
    public int fgOffsetX;

    public int fgOffsetY;

    public String tag;

    public int flag;

    public int del;

    /**
     * The output is the size of the scaled background, and both layers are clipped to it.
     */
    public final Bitmap composite() {
        Bitmap bmBg = Utils.scale(background, bgSize);
        int w = bmBg.getWidth();
        int h = bmBg.getHeight();
        int[] srcBg = new int[w * h];
        bmBg.setPremultiplied(false);
        bmBg.getPixels(srcBg, 0, w, 0, 0, w, h);
        bmBg.setPremultiplied(true);

        int[] dest = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Output pixels that no shifted source pixel covers stay 0, which is fully
                // transparent. With bgOffsetX = 3, output columns 0 to 2 stay empty and column 3
                // takes source column 0.
                if ((x - bgOffsetX < 0) || (x - bgOffsetX >= w) || (y - bgOffsetY < 0) || (y - bgOffsetY >= h)) {
                } else {
                    dest[x + y * w] = srcBg[x - bgOffsetX + (y - bgOffsetY) * w];
                }
            }
        }

        Bitmap bmFg = Utils.scale(foreground, fgSize);
        int wFg = bmFg.getWidth();
        int hFg = bmFg.getHeight();
        int[] srcFg = new int[wFg * hFg];
        bmFg.setPremultiplied(false);
        bmFg.getPixels(srcFg, 0, wFg, 0, 0, wFg, hFg);
        bmFg.setPremultiplied(true);

        int offx, offy;
        // Centres the foreground, then adds its offset, and the int cast truncates toward zero.
        // Example: w = 100, wFg = 61, fgOffsetX = 0 gives 19.5, which becomes 19.
        offx = (int)((float) (w - wFg) / 2 + fgOffsetX);
        offy = (int)((float) (h - hFg) / 2 + fgOffsetY);
        for (int px = 0; px < wFg; px++) {
            for (int py = 0; py < hFg; py++) {
                if (px + offx < 0 || px + offx >= w || py + offy < 0 || py + offy >= h) {
                    continue;
                }
                int compA;
                float srcA = (float) Color.alpha(srcFg[px + py * wFg]) / 255;
                float srcR = Color.red(srcFg[px + py * wFg]);
                float srcG = Color.green(srcFg[px + py * wFg]);
                float srcB = Color.blue(srcFg[px + py * wFg]);
                float dstA = (float) Color.alpha(dest[(px + offx) +(py + offy) * w]) / 255;
                float dstR = Color.red(dest[(px + offx) +(py + offy) * w]);
                float dstG = Color.green(dest[(px + offx) +(py + offy) * w]);
                float dstB = Color.blue(dest[(px + offx) +(py + offy) * w]);
                // This is the "over" rule on unpremultiplied colours, srcA + dstA * (1 - srcA). It
                // cannot exceed 1 in exact arithmetic, and the clamp only catches float rounding.
                float destA = (1 - srcA) * dstA + srcA;
                if (destA > 1f) {
                    destA = 1f;
                }
                // Weights each channel by its alpha and then divides by the result alpha. Example:
                // srcA = 0.5, srcR = 200 over dstA = 1, dstR = 100 gives (100 + 50) / 1 = 150.
                // When both alphas are 0, the float 0/0 is NaN, and the int cast turns it into 0.
                int blendR = (int)(((srcR * srcA) + (dstR) * (dstA) * (1 - srcA)) / destA);
                int blendG = (int)(((srcG * srcA) + (dstG) * (dstA) * (1 - srcA)) / destA);
                int blendB = (int)(((srcB * srcA) + (dstB) * (dstA) * (1 - srcA)) / destA);
                compA = Color.argb((int) (destA * 255), Math.min(blendR, 255), Math.min(blendG, 255), Math.min(blendB, 255));
                dest[(px + offx) +(py + offy) * w] = compA;
            }
        }
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bm.setPremultiplied(false);
        bm.setPixels(dest, 0, w, 0, 0, w, h);
        bm.setPremultiplied(true);

        return bm;
    }

    public Icon(int id, String saved, String name, int bgSize, Bitmap background, int bgOffsetX, int bgOffsetY, int fgSize, Bitmap foreground, int fgOffsetX, int fgOffsetY, String tag, int flag, int del) {
        this.id = id;
        this.saved = saved;
        this.name = name;
        this.bgSize = bgSize;
        this.background = background;
        this.bgOffsetX = bgOffsetX;
        this.bgOffsetY = bgOffsetY;
        this.fgSize = fgSize;
        this.foreground = foreground;
        this.fgOffsetX = fgOffsetX;
        this.fgOffsetY = fgOffsetY;
        this.tag = tag;
        this.flag = flag;
        this.del = del;
    }

    // Each bit set in mask replaces the matching argument with its default value
    public Icon(int id, String saved, String name, int bgSize, Bitmap background, int bgOffsetX, int bgOffsetY, int fgSize, Bitmap foreground, int fgOffsetX, int fgOffsetY, String tag, int flag, int del, int mask) {
        this((mask & 1) != 0 ? 0 : id,
                (mask & 2) != 0 ? "" : saved,
                (mask & 4) != 0 ? "" : name,
                bgSize,
                (mask & 0x10) != 0 ? Bitmap.createBitmap(bgSize, bgSize, Bitmap.Config.ARGB_8888) : background,
                (mask & 0x20) != 0 ? 0 : bgOffsetX,
                (mask & 0x40) != 0 ? 0 : bgOffsetY,
                fgSize,
                (mask & 0x100) != 0 ? Bitmap.createBitmap(fgSize, fgSize, Bitmap.Config.ARGB_8888) : foreground,
                (mask & 0x200) != 0 ? 0 : fgOffsetX,
                (mask & 0x400) != 0 ? 0 : fgOffsetY,
                (mask & 0x800) != 0 ? "" : tag,
                (mask & 0x1000) != 0 ? 0 : flag,
                (mask & 0x2000) != 0 ? 0 : del);
    }

    /**
     * Compares all fourteen fields. String and Bitmap fields go through Objects.equals, so two
     * nulls count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Icon) {
                Icon icon = (Icon)other;
                if (this.id == icon.id && Objects.equals(this.saved, icon.saved) && Objects.equals(this.name, icon.name) && this.bgSize == icon.bgSize && Objects.equals(this.background, icon.background) && this.bgOffsetX == icon.bgOffsetX && this.bgOffsetY == icon.bgOffsetY && this.fgSize == icon.fgSize && Objects.equals(this.foreground, icon.foreground) && this.fgOffsetX == icon.fgOffsetX && this.fgOffsetY == icon.fgOffsetY && Objects.equals(this.tag, icon.tag) && this.flag == icon.flag && this.del == icon.del) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Folds the same fields in the same order as equals, with a multiplier of 31 and 0 for a null
     * reference. Int overflow simply wraps, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = this.id;
        String saved = this.saved;
        String name = this.name;
        result = (((result * 31 + (saved != null ? saved.hashCode() : 0)) * 31 + (name != null ? name.hashCode() : 0)) * 31 + this.bgSize) * 31;

        Bitmap background = this.background;
        Bitmap foreground = this.foreground;
        result = (((((((result + (background != null ? background.hashCode() : 0)) * 31 + this.bgOffsetX) * 31 + this.bgOffsetY) * 31 + this.fgSize) * 31 + (foreground != null ? foreground.hashCode() : 0)) * 31 + this.fgOffsetX) * 31 + this.fgOffsetY) * 31;
        String tag = this.tag;
        return ((result + (tag != null ? tag.hashCode() : 0)) * 31 + this.flag) * 31 + this.del;
    }

    @Override
    public String toString() {
        return "Icon(id=" + this.id + ", saved=" + this.saved + ", name=" + this.name + ", bgSize=" + this.bgSize + ", background=" + this.background + ", bgOffsetX=" + this.bgOffsetX + ", bgOffsetY=" + this.bgOffsetY + ", fgSize=" + this.fgSize + ", foreground=" + this.foreground + ", fgOffsetX=" + this.fgOffsetX + ", fgOffsetY=" + this.fgOffsetY + ", tag=" + this.tag + ", flag=" + this.flag + ", del=" + this.del + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both bitmaps must be non-null, because they are written directly rather than through
     * writeParcelable. The order here has to match exactly the order of reads in
     * CREATOR.createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.saved);
        parcel.writeString(this.name);
        parcel.writeInt(this.bgSize);
        this.background.writeToParcel(parcel, 0);
        parcel.writeInt(this.bgOffsetX);
        parcel.writeInt(this.bgOffsetY);
        parcel.writeInt(this.fgSize);
        this.foreground.writeToParcel(parcel, 0);
        parcel.writeInt(this.fgOffsetX);
        parcel.writeInt(this.fgOffsetY);
        parcel.writeString(this.tag);
        parcel.writeInt(this.flag);
        parcel.writeInt(this.del);
    }

    public static final Creator<Icon> CREATOR = new Creator<Icon>() {

        @Override
        public Icon createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // parcel in the same order that writeToParcel wrote it.
            return new Icon(in.readInt(), in.readString(), in.readString(), in.readInt(), Bitmap.CREATOR.createFromParcel(in), in.readInt(), in.readInt(), in.readInt(), Bitmap.CREATOR.createFromParcel(in), in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Icon[] newArray(int size) {
            return new Icon[size];
        }

    };

    // Copies the icon, taking the icon's own value for each field whose bit is set in mask
    public static Icon copy(Icon icon, int id, String saved, String name, int bgSize, Bitmap background, int bgOffsetX, int bgOffsetY, int fgSize, Bitmap foreground, int fgOffsetX, int fgOffsetY, String tag, int flag, int del, int mask) {
        if ((mask & 1) != 0) {
            id = icon.id;
        }

        if ((mask & 2) != 0) {
            saved = icon.saved;
        }

        if ((mask & 4) != 0) {
            name = icon.name;
        }

        if ((mask & 8) != 0) {
            bgSize = icon.bgSize;
        }

        if ((mask & 16) != 0) {
            background = icon.background;
        }

        if ((mask & 32) != 0) {
            bgOffsetX = icon.bgOffsetX;
        }

        if ((mask & 64) != 0) {
            bgOffsetY = icon.bgOffsetY;
        }

        if ((mask & 128) != 0) {
            fgSize = icon.fgSize;
        }

        if ((mask & 256) != 0) {
            foreground = icon.foreground;
        }

        if ((mask & 512) != 0) {
            fgOffsetX = icon.fgOffsetX;
        }

        if ((mask & 1024) != 0) {
            fgOffsetY = icon.fgOffsetY;
        }

        if ((mask & 2048) != 0) {
            tag = icon.tag;
        }

        if ((mask & 4096) != 0) {
            flag = icon.flag;
        }

        if ((mask & 8192) != 0) {
            del = icon.del;
        }

        return new Icon(id, saved, name, bgSize, background, bgOffsetX, bgOffsetY, fgSize, foreground, fgOffsetX, fgOffsetY, tag, flag, del);
    }

}
