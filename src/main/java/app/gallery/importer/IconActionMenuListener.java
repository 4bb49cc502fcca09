/*
 * Routes the item chosen in an icon's popup menu to a gallery action by menu item id. Ids 1 to 4
 * pass the icon to GalleryFragment's editIcon, renameIcon, duplicateIcon and deleteIcon. Ids 5 and
 * 6 are handled here and need the fragment's unlocked flag; otherwise they only show the unlock
 * dialog. Id 5 swaps the icon's grid cell for the first Icon from IconDao.loadHistory, and id 6
 * writes the icon's composite image to the shared image store as a PNG. Other ids do nothing, and
 * every path reports the click as handled.
 */
package app.gallery.importer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;

import app.icon.store.Icon;
import app.icon.store.IconDao;
import app.icon.ui.UnlockDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.OutputStream;
import java.util.List;

import jp.gr.java_conf.hdak.iconify.R;
import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import androidx.appcompat.widget.PopupMenu;

public final class IconActionMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final GalleryFragment fragment;
    public final Icon icon;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        try {
            Intrinsics.checkExpressionValueIsNotNull(menuItem, "it");
            switch (menuItem.getItemId()) {
                case 1:
                    GalleryFragment.editIcon(this.fragment, this.icon);
                    break;
                case 2:
                    GalleryFragment.renameIcon(this.fragment, this.icon);
                    break;
                case 3:
                    GalleryFragment.duplicateIcon(this.fragment, this.icon);
                    break;
                case 4:
                    GalleryFragment.deleteIcon(this.fragment, this.icon);
                    break;
                case 5:
                    GalleryFragment galleryFragment = this.fragment;
                    Icon selected = this.icon;
                    // While locked, only the dialog is shown, under the tag "locked".
                    if (!galleryFragment.unlocked) {
                        new UnlockDialog().show(galleryFragment.getParentFragmentManager(), "locked");
                        break;
                    } else {
                        Context context = galleryFragment.requireContext();
                        Intrinsics.checkExpressionValueIsNotNull(context, "requireContext()");
                        IconDao iconDao = new IconDao(context);
                        // An empty history leaves everything unchanged; otherwise the first entry
                        // is passed to archiveIcon and takes the selected icon's cell.
                        List<Icon> history = iconDao.loadHistory(selected);
                        if (!history.isEmpty()) {
                            iconDao.archiveIcon(history.get(0));
                            // Removing and adding at the same index keeps the list length, so one
                            // notifyItemChanged is enough; e.g. at index 3, only cell 3 is
                            // rebound.
                            int indexOf = galleryFragment.adapter.icons.indexOf(selected);
                            galleryFragment.adapter.icons.remove(indexOf);
                            galleryFragment.adapter.icons.add(indexOf, history.get(0));
                            galleryFragment.adapter.notifyItemChanged(indexOf);
                        }
                        break;
                    }
                case 6:
                    GalleryFragment galleryFragment2 = this.fragment;
                    Icon toSave = this.icon;
                    if (!galleryFragment2.unlocked) {
                        new UnlockDialog().show(galleryFragment2.getParentFragmentManager(), "locked");
                        break;
                    } else {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_display_name", toSave.name);
                        contentValues.put("mime_type", "image/png");
                        // From Android 10 the image goes under the Pictures directory and is
                        // marked pending until the bytes are written.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            contentValues.put("relative_path", Environment.DIRECTORY_PICTURES);
                            contentValues.put("is_pending", Boolean.TRUE);
                        }
                        // Android 10 and later insert into the primary external volume by name;
                        // older releases use the fixed external images URI.
                        Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri("external_primary") : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        Activity activity = galleryFragment2.requireActivity();
                        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
                        ContentResolver contentResolver = activity.getContentResolver();
                        Uri uri = contentResolver.insert(contentUri, contentValues);
                        // If the insert fails nothing is written and no saved snackbar is shown.
                        if (uri != null) {
                            OutputStream openOutputStream = contentResolver.openOutputStream(uri);
                            try {
                                toSave.composite().compress(Bitmap.CompressFormat.PNG, 100, openOutputStream);
                            } catch (Throwable th) {
                                // closeFinally closes the stream and records any close failure as
                                // suppressed, so the original error is the one rethrown.
                                CloseableKt.closeFinally(openOutputStream, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(openOutputStream, null);
                            // Values are cleared so the update below sends only the pending flag,
                            // not the name, type and path again.
                            contentValues.clear();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                contentValues.put("is_pending", Boolean.FALSE);
                            }
                            // Clearing is_pending on Android 10 and later makes the finished image
                            // visible to other apps.
                            contentResolver.update(uri, contentValues, null, null);
                            Snackbar.make(galleryFragment2.requireActivity().findViewById(android.R.id.content), galleryFragment2.getString(R.string.snack_saved), Snackbar.LENGTH_SHORT).show();
                        }
                        break;
                    }
                default:
                    return true;
            }
            return true;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword lets the compiler treat this path as
            // ending, while checked exceptions pass out unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public IconActionMenuListener(GalleryFragment galleryFragment, Icon icon) {
        this.fragment = galleryFragment;
        this.icon = icon;
    }

    // Lets checked exceptions (e.g. from openOutputStream) pass through without being declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
