/*
 * Robolectric tests that seed the IconDao database with insertIcon, launch MainActivity and drive
 * it as a user would. They work the gallery cells, popup menus, confirmation dialogs, the options
 * menu and the drawer. They then check both the names shown and the stored rows, including their
 * Del flag and history. Gallery cells are read only after the RecyclerView is measured and laid
 * out to a fixed size, because it binds no view holders before layout. The import test also polls
 * the looper until the progress dialog closes, because the import finishes off the main thread.
 */
package jp.gr.java_conf.hdak.iconify

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.preference.ListPreference
import androidx.preference.SeekBarPreference
import androidx.recyclerview.widget.RecyclerView
import app.icon.store.Icon
import app.icon.store.IconDao
import jp.gr.java_conf.hdak.iconify.ui.NavigationViewEx
import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment
import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment
import jp.gr.java_conf.hdak.iconify.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The jobs of the gallery, the trash, the app icon import and the settings, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GalleryFragmentTest {
    /**
     * Getters, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = IconDao(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun solid(color: Int, size: Int = 8) =
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    /**
     * A stored icon with an 8-pixel solid background of the given colour and a transparent 8-pixel
     * foreground. The tests below set flag for an imported icon, which shows the badge, and del
     * for a trashed one.
     */
    private fun icon(id: Int, name: String, color: Int, flag: Int = 0, del: Int = 0, tag: String = "") =
        Icon(id, "", name, 8, solid(color), 0, 0, 8, solid(Color.TRANSPARENT), 0, 0, tag, flag, del)
    private fun Bitmap.center() = getPixel(width / 2, height / 2)
    private fun Drawable.center() = (this as BitmapDrawable).bitmap.center()
    /**
     * Passes "1" as the where clause, so the lookup sees every row, trashed or not.
     */
    private fun row(id: Int) = dao.queryIcons("1").singleOrNull { it.id == id }

    /**
     * Rows are inserted before the activity is built, so the gallery's first load already sees
     * them.
     */
    private fun launch(vararg icons: Icon): MainActivity {
        icons.forEach { dao.insertIcon(it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }
    private fun MainActivity.shown(): Fragment = supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
    private fun MainActivity.gallery() = shown() as GalleryFragment
    private fun MainActivity.drawer(id: Int) {
        findViewById<NavigationViewEx>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }
    /**
     * The fixed 800 by 1600 layout gives the grid room to bind the positions read here, and
     * findViewHolderForAdapterPosition fails on any it leaves unbound. Ending animations first
     * lets added or removed items settle.
     */
    private fun MainActivity.cells(): List<View> {
        val grid = gallery().requireView().findViewById<RecyclerView>(R.id.grid)
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 800, 1600)
        grid.itemAnimator?.endAnimations()
        return (0 until grid.adapter!!.itemCount).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById(R.id.card_view) }
    }
    private fun MainActivity.names() = cells().map { it.findViewById<TextView>(R.id.name).text.toString() }

    /** Taps the item [id] in the popup menu shown last, as a user taps its row. */
    private fun pick(id: Int) {
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // The popup's content is either the ListView itself or a container whose first child is
        // the list.
        val list = popup.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        // The row is found by menu item id, not by position, and the click goes through the list
        // as a tap would.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MenuItem)?.itemId == id }
        list.performItemClick(null, pos, list.adapter.getItemId(pos))
        idle()
    }
    private fun tap(cell: View, id: Int) { cell.performClick(); idle(); pick(id) }
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
    private fun MainActivity.runImport() {
        // Options menu item 1 starts the import.
        shadowOf(this).clickMenuItem(1)
        // A quick import may end within the click, so the dialog is checked as shown, then dismissed.
        val dialog = gallery().progressDialog
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        // Polls for up to a minute, idling the looper each time, so that work posted when the
        // import ends can close the dialog.
        val end = System.currentTimeMillis() + 60_000
        while (dialog.isShowing && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue(shadowOf(dialog).hasBeenDismissed())
        assertFalse(dialog.isShowing)
    }
    /**
     * Registers a launcher activity named package plus ".Main" with a label and unbadged icon. The
     * import later tags its row with the package followed by that class name.
     */
    private fun launcher(pkg: String, label: String, icon: Drawable) {
        val pm = shadowOf(app.packageManager)
        val name = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(name).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.setUnbadgedApplicationIcon(pkg, icon)
    }

    // Job 1
    @Test
    fun galleryListsStoredIconsWithCompositeNameAndImportBadge() {
        // The trashed third row is hidden. Each cell shows its background colour at the centre,
        // and only the flagged first row shows the import badge.
        val a = launch(icon(1, "b", Color.RED, flag = 1), icon(2, "a", Color.BLUE), icon(3, "gone", Color.GREEN, del = 1))
        val cells = a.cells()
        assertEquals(listOf("b", "a"), a.names())
        assertEquals(Color.RED, cells[0].findViewById<ImageView>(R.id.image).drawable.center())
        assertEquals(Color.BLUE, cells[1].findViewById<ImageView>(R.id.image).drawable.center())
        assertEquals(View.VISIBLE, cells[0].findViewById<View>(R.id.imp).visibility)
        assertEquals(View.GONE, cells[1].findViewById<View>(R.id.imp).visibility)
    }

    // Job 2
    @Test
    fun iconMenuRenamesDuplicatesDeletesEditsAndLocksRevertAndPng() {
        // Icon menu: item 2 renames through an EditText dialog and 3 duplicates into id 3 with the
        // same image. Item 4 moves the icon to trash by setting Del. Items 5 and 6 only show the
        // locked dialog and store nothing, and 1 opens the editor with the icon as its argument.
        val a = launch(icon(1, "b", Color.RED), icon(2, "a", Color.BLUE))
        tap(a.cells()[0], 2)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("c")
        confirm()
        assertEquals(listOf("c", "a"), a.names())
        assertEquals("c", row(1)!!.name)

        tap(a.cells()[0], 3)
        assertEquals(listOf("c", "a", "c"), a.names())
        assertEquals(Color.RED, row(3)!!.background.center())

        tap(a.cells()[1], 4)
        assertEquals(listOf("c", "c"), a.names())
        assertEquals(1, row(2)!!.del)

        for (id in listOf(5, 6)) {
            tap(a.cells()[0], id)
            val locked = a.gallery().parentFragmentManager.findFragmentByTag("locked") as DialogFragment
            assertTrue(locked.dialog!!.isShowing)
            locked.dismiss()
            idle()
        }
        assertTrue(dao.loadHistory(row(1)!!).isEmpty())
        // No insert went through the content resolver.
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
        assertEquals(listOf("c", "c"), a.names())

        tap(a.cells()[0], 1)
        assertEquals(R.id.nav_edit, a.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals(1, (a.shown().requireArguments().getParcelable<Icon>("icon"))!!.id)
    }

    // Job 3
    @Test
    fun longPressOpensIconInPreviewInFrontOfBaseImage() {
        // A long press opens a menu whose item 1 shows the icon in the preview. The icon is drawn
        // over the gallery's base bitmap, which is the very instance used as the bottom layer.
        val a = launch(icon(1, "b", Color.RED))
        a.cells()[0].performLongClick()
        idle()
        pick(1)
        val layers = a.gallery().previewView.drawable as LayerDrawable
        assertEquals(2, layers.numberOfLayers)
        assertTrue((layers.getDrawable(0) as BitmapDrawable).bitmap === a.gallery().baseBitmap)
        assertEquals(Color.RED, layers.getDrawable(1).center())
    }

    // Job 4
    @Test
    fun previewMenuSetsBaseImage() {
        // Preview menu: item 2 opens a submenu of bundled shapes 3 to 6 and the default background
        // 7, and 8 clears the preview. Item 1 loads a picked image scaled to 72 dp, converted to
        // pixels by the display density.
        val a = launch()
        val preview = a.gallery().previewView
        fun choose(vararg ids: Int) { preview.performClick(); idle(); ids.forEach { pick(it) } }
        val shapes = mapOf(3 to R.drawable.circle, 4 to R.drawable.circle_dark,
            5 to R.drawable.rounded_square, 6 to R.drawable.rounded_square_dark)
        for ((id, res) in shapes) {
            choose(2, id)
            assertTrue((preview.drawable as BitmapDrawable).bitmap.sameAs(BitmapFactory.decodeResource(a.resources, res)))
        }
        choose(2, 7)
        assertEquals(a.getColor(R.color.colorBackground), preview.drawable.center())
        choose(8)
        assertEquals(Color.TRANSPARENT, preview.drawable.center())

        choose(1)
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        val uri = Uri.parse("content://test/base.png")
        val png = ByteArrayOutputStream().also { solid(Color.GREEN, 20).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        val base = (preview.drawable as BitmapDrawable).bitmap
        assertEquals(Color.GREEN, base.center())
        assertEquals(app.resources.displayMetrics.density.let { (72 * it).toInt() }, base.width)
    }

    // Job 5, with the where-clauses: the trash lists Del = 1 only, clear deletes Del = 1 rows only
    @Test
    fun trashRestoresDeletesForeverAndClears() {
        // Trash menu: item 1 restores by resetting Del, and 2 deletes forever only after
        // confirmation. Options item 1 clears the trash after confirmation. Rows 1 and 2, not
        // trashed at that point, survive the clear, and home lists both again.
        val a = launch(icon(1, "keep", Color.RED), icon(2, "r", Color.RED, del = 1),
            icon(3, "f", Color.RED, del = 1), icon(4, "c", Color.RED, del = 1))
        a.drawer(R.id.nav_trash)
        assertEquals(listOf("r", "f", "c"), a.names())

        tap(a.cells()[0], 1)
        assertEquals(listOf("f", "c"), a.names())
        assertEquals(0, row(2)!!.del)

        tap(a.cells()[0], 2)
        assertEquals(listOf("f", "c"), a.names())
        confirm()
        assertEquals(listOf("c"), a.names())
        assertEquals(null, row(3))

        shadowOf(a).clickMenuItem(1)
        confirm()
        assertEquals(emptyList<String>(), a.names())
        assertEquals(listOf(1, 2), dao.queryIcons("1").map { it.id })

        a.drawer(R.id.nav_home)
        assertEquals(listOf("keep", "r"), a.names())
    }

    // Job 6, with the skip of tags already stored
    @Test
    fun importAddsEachLauncherAppOnceWithAdaptiveLayersSplit() {
        // The foreground is red only in the square from 27 to 80 at its centre and transparent
        // elsewhere.
        val fore = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888)
        for (x in 27 until 81) for (y in 27 until 81) fore.setPixel(x, y, Color.RED)
        launcher("pkg.a", "Alpha", AdaptiveIconDrawable(
            BitmapDrawable(app.resources, solid(Color.BLUE, 108)), BitmapDrawable(app.resources, fore)))
        launcher("pkg.b", "Beta", BitmapDrawable(app.resources, solid(Color.GREEN, 48)))
        launcher("pkg.c", "Gamma", BitmapDrawable(app.resources, solid(Color.GREEN, 48)))
        // The seeded row already carries pkg.c's tag, so the import skips that app and the tag's
        // count stays one.
        val a = launch(icon(1, "known", Color.RED, tag = "pkg.c.pkg.c.Main"))
        // The gallery's list grows on the main thread once the import ends, not under it meanwhile
        val shown = a.gallery().adapter.icons
        var listed = -1
        // Zeta's drawable records the list's size while it is drawn during the import. The test
        // expects 1, the seeded row, so the list must not grow under the import.
        launcher("pkg.z", "Zeta", object : ColorDrawable(Color.GREEN) {
            override fun draw(canvas: Canvas) { listed = shown.size; super.draw(canvas) }
        })
        // One row is expected per launcher the package manager reports, with the seeded row
        // standing in for pkg.c.
        val launchers = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).size

        a.runImport()
        val icons = dao.queryIcons("Del = 0")
        assertEquals(1, listed)
        assertEquals(launchers, icons.size)
        assertEquals(icons.map { it.name }, a.names())
        assertEquals(1, icons.count { it.tag == "pkg.c.pkg.c.Main" })
        val alpha = icons.single { it.tag == "pkg.a.pkg.a.Main" }
        val beta = icons.single { it.tag == "pkg.b.pkg.b.Main" }
        // Imported rows take the app's label as name and flag 1. An adaptive icon is split into
        // its two layers, while a plain one becomes the foreground over a transparent background.
        assertEquals(listOf("Alpha", "Beta", 1, 1), listOf(alpha.name, beta.name, alpha.flag, beta.flag))
        assertEquals(Color.RED, alpha.foreground.center())
        assertEquals(Color.BLUE, alpha.background.center())
        assertEquals(Color.GREEN, beta.foreground.center())
        assertEquals(Color.TRANSPARENT, beta.background.center())

        // A second import finds every tag stored and adds nothing.
        a.runImport()
        assertEquals(launchers, dao.queryIcons("Del = 0").size)
        assertEquals(launchers, a.names().size)
    }

    // Job 7, with sort_order
    @Test
    fun settingsSizesAndOrderReachGalleryEditorAndImport() {
        // Name order sorts home by name. The import sizes its new row with background 40 and
        // foreground 30, yet the foreground bitmap is 40 wide. A new editor starts its size fields
        // at 40 and 30.
        launcher("pkg.a", "Alpha", BitmapDrawable(app.resources, solid(Color.GREEN, 48)))
        val a = launch(icon(1, "b", Color.RED), icon(2, "a", Color.BLUE))
        a.drawer(R.id.nav_settings)
        val settings = a.shown() as SettingsFragment
        settings.findPreference<SeekBarPreference>("bg_size")!!.value = 40
        settings.findPreference<SeekBarPreference>("fg_size")!!.value = 30
        settings.findPreference<ListPreference>("sort_order")!!.value = "Name"

        a.drawer(R.id.nav_home)
        assertEquals(listOf("a", "b"), a.names())
        a.runImport()
        val alpha = dao.queryIcons("1").single { it.tag == "pkg.a.pkg.a.Main" }
        assertEquals(listOf(40, 30, 40), listOf(alpha.bgSize, alpha.fgSize, alpha.foreground.width))

        a.drawer(R.id.nav_edit)
        val editor = a.shown() as EditFragment
        assertEquals(listOf("40", "30"), listOf(editor.bgSizeEdit.text.toString(), editor.fgSizeEdit.text.toString()))
    }

    // IconDao: the next id
    @Test
    fun nextIdIsOneOnEmptyTableElseMaxPlusOne() {
        // nextId is 1 on an empty table and the highest id plus one after that, so ids 5 and 2
        // give 6, not the row count plus one.
        assertEquals(1, dao.nextId())
        dao.insertIcon(icon(5, "x", Color.RED))
        dao.insertIcon(icon(2, "y", Color.RED))
        assertEquals(6, dao.nextId())
    }

    // IconDao: archive and history
    @Test
    fun archiveKeepsThePreviousRowAsHistoryAndUpdatesTheIcon() {
        // After two archives, history holds one entry: the blue version with offset 3, replaced by
        // the second archive, with a 14-digit saved stamp. The row itself now has the green image
        // and offset 0.
        dao.insertIcon(icon(1, "x", Color.RED))
        dao.archiveIcon(icon(1, "x", Color.BLUE).apply { fgOffsetX = 3 })
        dao.archiveIcon(icon(1, "x", Color.GREEN))
        val history = dao.loadHistory(icon(1, "x", Color.GREEN))
        assertEquals(1, history.size)
        assertEquals(Color.BLUE, history[0].background.center())
        assertEquals(3, history[0].fgOffsetX)
        assertTrue(history[0].saved.matches(Regex("\\d{14}")))
        assertEquals(Color.GREEN, row(1)!!.background.center())
        assertEquals(0, row(1)!!.fgOffsetX)
    }
}
