package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.edit.filter.IconPreviewViewModel;
import app.icon.ui.UnlockDialog;
import jp.gr.java_conf.hdak.iconify.R;
import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment;
import jp.gr.java_conf.hdak.iconify.util.Utils;

/**
 * The image menu of a layer, tag 0 the background, tag 1 the foreground. Both menus start with
 * 1 image, 2 app icon and 3 icon pack (locked). The background menu goes on with 4 the fixed-shape
 * submenu, 5 circle, 6 dark circle, 7 rounded square, 8 dark rounded square, 9 default and
 * 10 clear; the foreground menu with 4 clear.
 */
public final class ImageMenuListener implements PopupMenu.OnMenuItemClickListener
{
    public final int tag;

    public final EditFragment fragment;


    public ImageMenuListener(int tag, EditFragment fragment)
    {
        this.tag = tag;

        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item)
    {
        IconPreviewViewModel model = EditFragment.getEditViewModel(fragment);
        int size = (this.tag == 0) ? model.editor.bgSize : model.editor.fgSize;
        Bitmap bitmap;

        switch (item.getItemId())
        {
            case 1:
                fragment.pickImage(this.tag);
                return true;
            case 2:
                fragment.pickIcon(this.tag);
                return true;
            case 3:
                if (fragment.unlocked)
                {
                    fragment.pickIconPack(this.tag);
                }
                else
                {
                    new UnlockDialog().show(fragment.getParentFragmentManager(), "locked");
                }
                return true;
            default:
                if (this.tag != 0)
                {
                    if (item.getItemId() != 4)
                    {
                        return false;
                    }
                    bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    break;
                }
                switch (item.getItemId())
                {
                    case 4:
                        // The submenu opens by itself.
                        return true;
                    case 5:
                        bitmap = decodeScaled(fragment, R.drawable.circle, size);
                        break;
                    case 6:
                        bitmap = decodeScaled(fragment, R.drawable.circle_dark, size);
                        break;
                    case 7:
                        bitmap = decodeScaled(fragment, R.drawable.rounded_square, size);
                        break;
                    case 8:
                        bitmap = decodeScaled(fragment, R.drawable.rounded_square_dark, size);
                        break;
                    case 9:
                        // The menu offers this item on API 26 and later only.
                        bitmap = model.createDefaultBackground(size);
                        break;
                    case 10:
                        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        break;
                    default:
                        return false;
                }
        }

        // As the result of a picker: edits pending, then the layer gets the bitmap.
        fragment.isSaved = false;
        if (this.tag == 0)
        {
            model.setBackgroundBitmap(bitmap);
        }
        else
        {
            model.setForegroundBitmap(bitmap);
        }
        return true;
    }

    private static Bitmap decodeScaled(EditFragment fragment, int id, int size)
    {
        return Utils.scale(BitmapFactory.decodeResource(fragment.getResources(), id), size);
    }
}
