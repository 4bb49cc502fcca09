/*
 * Imports the launcher activities that are not yet stored as icons, then shows them in the
 * gallery. It reads the tags of undeleted icons from the database and asks the package manager for
 * launcher activities sorted by display label. On Dispatchers.Default it turns each untagged
 * activity into foreground and background bitmaps, inserts an Icon row and collects it. Afterwards
 * it appends the collected icons to the fragment's adapter and dismisses the progress dialog.
 */
package app.gallery.importer

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Build
import androidx.preference.PreferenceManager
import app.icon.store.Icon
import app.icon.store.IconDao
import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment
import jp.gr.java_conf.hdak.iconify.util.applyMask
import jp.gr.java_conf.hdak.iconify.util.isMonochromatic
import jp.gr.java_conf.hdak.iconify.util.scale
import jp.gr.java_conf.hdak.iconify.util.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

suspend fun AppIconImportCoroutine(caller: GalleryFragment) {
    val default = caller.dpToPx(72.0)
    val preference = PreferenceManager.getDefaultSharedPreferences(caller.requireContext())
    val bgSize = preference.getInt("bg_size", default)
    val fgSize = preference.getInt("fg_size", default)
    // Both layers are rendered at the larger of the two stored sizes. For example, bg_size 96 and
    // fg_size 72 give 96-pixel bitmaps, and unset sizes default to 72dp in pixels.
    val iconSize = max(bgSize, fgSize)

    val dao = IconDao(caller.requireContext())
    val tags = ArrayList<String>()
    dao.dbHelper.readableDatabase.let {
        // Only rows with Del = 0 go into the skip list, so an app whose icon row was deleted gets
        // imported again.
        val cursor = it.rawQuery("SELECT Tag FROM Icon WHERE Del = 0", null)
        while (cursor.moveToNext()) {
            tags.add(cursor.getString(0))
        }
        cursor.close()
        it.close()
    }

    val intent = Intent("android.intent.action.MAIN", null)
    intent.addCategory("android.intent.category.LAUNCHER")
    val pm = caller.requireActivity().packageManager
    val packageList = pm.queryIntentActivities(intent, 0)
    packageList.sortWith(ResolveInfo.DisplayNameComparator(pm))

    caller.progressBar.max = packageList.size

    // New icons gather here off the main thread and join the adapter's list on it afterwards.
    val imported = ArrayList<Icon>()
    withContext(Dispatchers.Default) {
        var count = 1
        packageList.forEach { info ->
            val tag = "${info.activityInfo.packageName}.${info.activityInfo.name}"

            // 既にアイコンとして登録されている場合は処理を飛ばす
            if (tag !in tags) {
                val title = info.loadLabel(pm)

                val drawable = info.loadIcon(pm)
                // Adaptive icons (API 26 and up) have each layer drawn with the platform's extra
                // inset fraction, clipped by the icon mask and scaled to iconSize. Other drawables
                // become a single foreground bitmap with no background.
                val (fore, back) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable is AdaptiveIconDrawable) {
                    val insetRate = AdaptiveIconDrawable.getExtraInsetFraction()
                    drawable.toBitmap(iconSize)
                    val foreground = if (drawable.foreground != null) {
                        drawable.foreground.toBitmap(width = drawable.intrinsicWidth, inset = insetRate).applyMask(drawable.iconMask).scale(iconSize)
                    } else {
                        null
                    }
                    val background = if (drawable.background != null) {
                        drawable.background.toBitmap(width = drawable.intrinsicWidth, inset = insetRate).applyMask(drawable.iconMask).scale(iconSize)
                    } else {
                        null
                    }
                    // 前景が無いか完全に透明な場合は背景を前景として使う
                    if (foreground != null && !foreground.isMonochromatic(Color.argb(0, 0, 0, 0))) {
                        Pair(foreground, background)
                    } else {
                        Pair(background, null)
                    }
                } else {
                    Pair(drawable.toBitmap(iconSize), null)
                }

                // A missing layer is replaced by a blank transparent iconSize square, so the Icon
                // always receives two bitmaps.
                val icon = Icon(
                    dao.nextId(),
                    "",
                    title.toString(),
                    bgSize,
                    back ?: Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888),
                    0, 0,
                    fgSize,
                    fore ?: Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888),
                    0, 0,
                    tag,
                    1,
                    0
                )
                // Each row is written as soon as it is built, so rows inserted before an exception
                // stay in the database even though the adapter only receives icons at the end.
                dao.insertIcon(icon)
                imported.add(icon)
                // The animated setProgress overload exists from API 24. count starts at 1 and only
                // advances for imported activities.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    caller.progressBar.setProgress(count++, true)
                } else {
                    caller.progressBar.progress = count++
                }
            }
        }
    }

    // The adapter receives all new icons at once and one full refresh.
    with(caller) {
        adapter.icons.addAll(imported)
        adapter.notifyDataSetChanged()
        progressDialog.dismiss()
    }
}
