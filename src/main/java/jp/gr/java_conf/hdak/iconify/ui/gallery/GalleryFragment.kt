/*
 * Shows the stored icons in a grid below a preview of a base image, and routes each action through
 * popup menus whose listener objects call back into this fragment. onCreateView reads density, the
 * unlock preference and the trash argument, which onViewCreated and the menus then use. Changes
 * are written through IconDao or IconDbHelper and mirrored by editing the adapter's icon list in
 * place with the matching notify call, so the grid is not queried again.
 */
package jp.gr.java_conf.hdak.iconify.ui.gallery

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.contentValuesOf
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import app.gallery.importer.AppIconImportCoroutine
import app.gallery.importer.ClearDeletedListener
import app.gallery.importer.DeleteIconListener
import app.gallery.importer.IconActionMenuListener
import app.gallery.importer.IconAdapter
import app.gallery.importer.IconStyleMenuListener
import app.gallery.importer.OpenIconMenuListener
import app.gallery.importer.RenameIconListener
import app.gallery.importer.TrashMenuListener
import app.icon.store.Icon
import app.icon.store.IconDao
import app.icon.store.IconDbHelper
import jp.gr.java_conf.hdak.iconify.R
import jp.gr.java_conf.hdak.iconify.util.addMarkIf
import jp.gr.java_conf.hdak.iconify.util.getBitmap

/**
 * The icon gallery, and with the "trash" argument set the trash of deleted icons.
 */
class GalleryFragment : Fragment() {

    /* Views */
    lateinit var previewView: ImageView
    /**
     * Set only when an import starts from the options menu; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressBar: ProgressBar
    lateinit var progressDialog: AlertDialog

    /**
     * Built in onViewCreated from one query; duplicateIcon and moveIcon edit its icons list
     * directly and must pair each change with a notify call.
     */
    lateinit var adapter: IconAdapter

    /* The base image behind an opened icon, baseSize pixels square */
    lateinit var baseBitmap: Bitmap
    /**
     * Zero until onViewCreated reads bg_size; it sizes the first base bitmap, picked base images
     * and the style menu listener.
     */
    private var baseSize = 0

    /* Display density */
    private var density = 0f

    /* Read from the "unlock" preference */
    @JvmField
    var unlocked: Boolean = false

    /* True in the trash view, which shows the icons with Del = 1 */
    private var trash = false

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.33, 24 dp is 31.92
     * + 0.5, so 32 px, where truncation alone gives 31. Before onCreateView sets density it
     * returns 0.
     */
    fun dpToPx(dp: Double) = (dp * density + 0.5).toInt()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        density = resources.displayMetrics.density
        unlocked = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("unlock", false)
        // A missing arguments bundle and a missing key both give the normal gallery.
        trash = arguments?.getBoolean("trash") ?: false
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        baseSize = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("bg_size", dpToPx(72.0))
        // A recreated view keeps the base image chosen before; the first one is transparent.
        if (!::baseBitmap.isInitialized) {
            baseBitmap = Bitmap.createBitmap(baseSize, baseSize, Bitmap.Config.ARGB_8888)
        }
        previewView = view.findViewById(R.id.preview)
        previewView.setImageBitmap(baseBitmap)
        // Built once per view and shown by tapping the preview; every id goes to
        // IconStyleMenuListener, which gets the baseSize read above.
        val baseMenu = PopupMenu(requireContext(), previewView)
        baseMenu.menu.apply {
            // Base image menu ids: 1 image, 2 the fixed-shape submenu (3–7), 8 none. Id 7 exists
            // only on API 26 and later.
            add(1, 1, 1, getString(R.string.menu_image))
            addSubMenu(1, 2, 2, getString(R.string.menu_fixed)).apply {
                add(2, 3, 1, getString(R.string.menu_circle))
                add(2, 4, 2, getString(R.string.menu_circle_dark))
                add(2, 5, 3, getString(R.string.menu_rounded))
                add(2, 6, 4, getString(R.string.menu_rounded_dark))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    add(2, 7, 5, getString(R.string.menu_default))
                }
            }
            add(1, 8, 3, getString(R.string.menu_clear))
        }
        baseMenu.setOnMenuItemClickListener(IconStyleMenuListener(this, baseSize))
        previewView.setOnClickListener { baseMenu.show() }

        // Del = 1 selects trashed icons and Del = 0 live ones; the list is read once here and
        // afterwards kept in step by hand.
        adapter = IconAdapter(IconDao(requireContext()).queryIcons(if (trash) "Del = 1" else "Del = 0"))
        adapter.clickListener = IconAdapter.OnItemClickListener { v, _, icon ->
            val iconMenu = PopupMenu(requireContext(), v)
            if (trash) {
                iconMenu.menu.add(1, 1, 1, getString(R.string.gallery_restore))
                iconMenu.menu.add(1, 2, 2, getString(R.string.gallery_delete_forever))
                iconMenu.setOnMenuItemClickListener(TrashMenuListener(this, icon))
            } else {
                iconMenu.menu.apply {
                    add(1, 1, 1, getString(R.string.gallery_edit))
                    add(1, 2, 2, getString(R.string.gallery_rename))
                    add(1, 3, 3, getString(R.string.gallery_duplicate))
                    add(1, 4, 4, getString(R.string.gallery_delete))
                    add(1, 5, 5, addMarkIf(getString(R.string.gallery_revert), unlocked))
                    add(1, 6, 6, addMarkIf(getString(R.string.gallery_save_png), unlocked))
                }
                iconMenu.setOnMenuItemClickListener(IconActionMenuListener(this, icon))
            }
            iconMenu.show()
        }
        adapter.longClickListener = IconAdapter.OnItemLongClickListener { v, _, icon ->
            val openMenu = PopupMenu(requireContext(), v)
            openMenu.menu.add(1, 1, 1, getString(R.string.gallery_open))
            openMenu.setOnMenuItemClickListener(OpenIconMenuListener(this, icon))
            openMenu.show()
            true
        }
        view.findViewById<RecyclerView>(R.id.grid).adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // One item with id 1, which onOptionsItemSelected checks: it clears the trash in trash
        // mode and imports otherwise.
        menu.add(1, 1, 1, if (trash) R.string.menu_clear else R.string.gallery_import)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != 1) return super.onOptionsItemSelected(item)
        if (trash) {
            // Clearing is confirmed first; only Yes runs ClearDeletedListener, while No has no
            // listener and just closes the dialog.
            AlertDialog.Builder(activity).setMessage(R.string.gallery_message_clear)
                .setPositiveButton(R.string.yes, ClearDeletedListener(this))
                .setNegativeButton(R.string.no, null).show()
        } else {
            progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                setPadding(dpToPx(24.0), dpToPx(16.0), dpToPx(24.0), 0)
            }
            // Not cancelable, so back presses and outside taps do not close it.
            progressDialog = AlertDialog.Builder(activity).setTitle(R.string.gallery_import)
                .setView(progressBar).setCancelable(false).show()
            // The coroutine is scoped to the view's lifecycle and is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch { AppIconImportCoroutine(this@GalleryFragment) }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only the result of pickBaseImage's request code 1 is used; a cancelled pick or missing
        // data leaves the base image unchanged.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || intent == null) return
        // The chosen image is decoded, scaled to a baseSize square, and becomes the base that
        // openIcon layers icons over.
        baseBitmap = getBitmap(requireContext(), intent, baseSize)
        previewView.setImageBitmap(baseBitmap)
    }

    fun pickBaseImage() {
        // Lets the user choose any openable image document; the result comes back to
        // onActivityResult with request code 1.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, 1)
    }

    fun editIcon(icon: Icon) {
        // The icon is passed to the edit destination in the arguments under the key icon.
        findNavController().navigate(R.id.nav_edit, bundleOf("icon" to icon))
    }

    /** Shows the icon in the preview, in front of the base image. */
    fun openIcon(icon: Icon) {
        // LayerDrawable draws in array order, so the icon composite lies over the base bitmap. The
        // preview keeps this until another icon is opened or the base changes.
        previewView.setImageDrawable(LayerDrawable(arrayOf(
            BitmapDrawable(resources, baseBitmap), BitmapDrawable(resources, icon.composite()))))
    }

    fun renameIcon(icon: Icon) {
        // A single-line field prefilled with the current name; RenameIconListener gets the field
        // and the icon for the OK button.
        val nameEdit = EditText(context).apply {
            setSingleLine()
            setText(icon.name)
        }
        AlertDialog.Builder(activity).setTitle(R.string.gallery_rename).setView(nameEdit)
            .setPositiveButton(android.R.string.ok, RenameIconListener(this, nameEdit, icon))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    fun duplicateIcon(icon: Icon) {
        val iconDao = IconDao(requireContext())
        // The copy takes a fresh id from nextId and an empty second argument, and copies every
        // other value, including del.
        val copy = Icon(iconDao.nextId(), "", icon.name, icon.bgSize, icon.background,
            icon.bgOffsetX, icon.bgOffsetY, icon.fgSize, icon.foreground, icon.fgOffsetX,
            icon.fgOffsetY, icon.tag, icon.flag, icon.del)
        iconDao.insertIcon(copy)
        adapter.icons.add(copy)
        // After add, the last index is the copy's: with 5 icons before, it lands at index 5.
        adapter.notifyItemInserted(adapter.icons.size - 1)
    }

    /**
     * Soft delete: Del becomes 1, so the icon shows in the trash instead, while restoreIcon sets
     * it back to 0.
     */
    fun deleteIcon(icon: Icon) = moveIcon(icon, 1)

    fun restoreIcon(icon: Icon) = moveIcon(icon, 0)

    /** Sets the icon's Del flag and removes it from the list shown. */
    private fun moveIcon(icon: Icon, del: Int) {
        // Each call opens its own writable database and closes it once the update is done.
        val db = IconDbHelper(requireContext()).writableDatabase
        db.update("Icon", contentValuesOf("Del" to del), "ID = ?", arrayOf(icon.id.toString()))
        db.close()
        // indexOf relies on Icon equality; the icon must be in the shown list, since an index of
        // -1 would make removeAt throw.
        val index = adapter.icons.indexOf(icon)
        adapter.icons.removeAt(index)
        adapter.notifyItemRemoved(index)
        // Bound click listeners hold their positions, so the later rows are rebound.
        adapter.notifyItemRangeChanged(index, adapter.itemCount)
    }

    fun deleteIconForever(icon: Icon) {
        // Permanent removal is confirmed first; only Yes runs DeleteIconListener.
        AlertDialog.Builder(activity).setMessage(R.string.gallery_message_delete_forever)
            .setPositiveButton(R.string.yes, DeleteIconListener(this, icon))
            .setNegativeButton(R.string.no, null).show()
    }

    companion object {
        @JvmStatic fun getAdapter(fragment: GalleryFragment) = fragment.adapter
        @JvmStatic fun getPreviewView(fragment: GalleryFragment) = fragment.previewView
        @JvmStatic fun getBaseBitmap(fragment: GalleryFragment) = fragment.baseBitmap
        @JvmStatic fun pickBaseImage(fragment: GalleryFragment) = fragment.pickBaseImage()
        @JvmStatic fun editIcon(fragment: GalleryFragment, icon: Icon) = fragment.editIcon(icon)
        @JvmStatic fun openIcon(fragment: GalleryFragment, icon: Icon) = fragment.openIcon(icon)
        @JvmStatic fun renameIcon(fragment: GalleryFragment, icon: Icon) = fragment.renameIcon(icon)
        @JvmStatic fun duplicateIcon(fragment: GalleryFragment, icon: Icon) = fragment.duplicateIcon(icon)
        @JvmStatic fun deleteIcon(fragment: GalleryFragment, icon: Icon) = fragment.deleteIcon(icon)
        @JvmStatic fun restoreIcon(fragment: GalleryFragment, icon: Icon) = fragment.restoreIcon(icon)
        @JvmStatic fun deleteIconForever(fragment: GalleryFragment, icon: Icon) = fragment.deleteIconForever(icon)
    }
}
