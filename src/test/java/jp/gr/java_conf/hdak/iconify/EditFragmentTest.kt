/*
 * Robolectric tests that drive the icon editor through MainActivity as a user would. Each test
 * opens the editor from the navigation drawer, then works its buttons, fields and popup menus. It
 * then checks the layer bitmaps, the preview, the undo and redo stacks, and where navigation ends.
 * The helpers find views by their label or their click listener type by walking the whole view
 * tree. They idle the main looper after each action, so posted work runs before the asserts. Most
 * colour, blur and gray checks are worked against the default background layer, whose centre pixel
 * is bgColor.
 */
package jp.gr.java_conf.hdak.iconify

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import app.edit.filter.*
import app.icon.store.IconDao
import app.icon.ui.UnlockDialog
import jp.gr.java_conf.hdak.iconify.ui.NavigationViewEx
import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment
import jp.gr.java_conf.hdak.iconify.ui.gallery.GalleryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.MenuOpenListener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.exp

@RunWith(RobolectricTestRunner::class)
class EditFragmentTest {
    private lateinit var activity: MainActivity
    /**
     * In decimal this is rgb 255, 138, 101; the colour, pick and gray tests reason from these
     * channels.
     */
    private val bgColor = Color.rgb(0xFF, 0x8A, 0x65) // colorBackground

    /**
     * Runs every task queued on the main looper; without it, posted UI work would still be pending
     * when the asserts run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun nav() = activity.findNavController(R.id.nav_host_fragment)
    /**
     * Fires a navigation drawer item by id, as a tap would, then lets the resulting navigation
     * settle.
     */
    private fun drawer(id: Int) {
        activity.findViewById<NavigationViewEx>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }
    /**
     * Takes the first child of the nav host's fragment manager as the screen on show.
     */
    private fun shown() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            as NavHostFragment).childFragmentManager.fragments.first()

    /**
     * Builds and resumes a fresh MainActivity and stores it in activity, which the other helpers
     * read. It then opens the editor from the drawer.
     */
    private fun openEditor(): EditFragment {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        drawer(R.id.nav_edit)
        return shown() as EditFragment
    }

    /**
     * Depth-first list of the view and all its descendants, the view itself first, so lookups can
     * search the whole tree.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Finds a control by the type of its click listener rather than by id; the first match in tree
     * order wins.
     */
    private inline fun <reified L> EditFragment.byListener(): View =
        root.all().first { shadowOf(it).onClickListener is L }
    /**
     * Clicks the first Button whose text equals the label, such as the string of a filter action.
     */
    private fun EditFragment.click(text: String) {
        root.all().first { it is Button && it.text == text }.performClick(); idle()
    }
    /**
     * The colour change's listener holds its "to" value and range fields, so tests reach those
     * fields through it.
     */
    private fun EditFragment.colour() = shadowOf(byListener<FilterApplyListener>()).onClickListener as FilterApplyListener
    /**
     * Chooses menu item id from the popup of the ▾ button, which opens that filter section. It
     * then returns the EditTexts under exButton's grandparent in tree order, so destructuring
     * yields the section's fields in layout order.
     */
    private fun EditFragment.section(id: Int): List<EditText> {
        (shadowOf(root.all().first { it is Button && it.text == "▾" }).onClickListener as MenuShowListener)
            .popupMenu.menu.performIdentifierAction(id, 0)
        idle()
        return (exButton.parent.parent as View).all().filterIsInstance<EditText>()
    }
    /**
     * The selected layer's bitmap: layerIndex 0 reads the background live data, and any other
     * value reads the foreground.
     */
    private fun EditFragment.layer() = (if (layerIndex == 0) editViewModel.bgLive else editViewModel.fgLive).value!!
    private fun EditFragment.previewBitmap() = (preview.drawable as BitmapDrawable).bitmap
    /**
     * Counts UnlockDialog fragments tagged "locked"; the tests expect one more for each locked
     * control touched, so the counts build up within a test.
     */
    private fun EditFragment.locked() = parentFragmentManager.fragments.count { it is UnlockDialog && it.tag == "locked" }
    /**
     * Types the text and presses Done, the path by which a size, offset or range field is applied.
     */
    private fun done(e: EditText, text: String) {
        e.setText(text); e.onEditorAction(EditorInfo.IME_ACTION_DONE); idle()
    }
    private fun solid(size: Int, color: Int) =
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    /** The channels as stored, premultiplied, as the filters read and write them */
    private fun raw(b: Bitmap, x: Int, y: Int) =
        b.copy(Bitmap.Config.ARGB_8888, true).apply { isPremultiplied = false }.getPixel(x, y)
    /**
     * The click goes through MenuOpenListener, which selects the layer and shows its popup; the
     * item is then chosen on that same popup menu.
     */
    private fun EditFragment.imageMenu(view: View, id: Int) {
        view.performClick()
        (shadowOf(view).onClickListener as MenuOpenListener).menu.menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * Registers a 4-pixel solid PNG under a content URI built from the colour. Menu item 1 must
     * start an open-document request, and the test answers it with that URI, as the system picker
     * would.
     */
    private fun EditFragment.pickImageInto(view: View, color: Int) {
        val a = this@EditFragmentTest.activity
        val uri = Uri.parse("content://test/$color.png")
        val png = ByteArrayOutputStream().also { solid(4, color).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        imageMenu(view, 1)
        val open = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    // Job 1
    @Test
    fun newIconStartsWithMaskedBackgroundAndClearForeground() {
        // A new icon: each layer is as wide as its size preference. The background is bgColor at
        // its centre and transparent at its corner, the foreground is fully transparent, and the
        // preview equals the editor's composite.
        val f = openEditor()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val bg = (f.bgView.drawable as BitmapDrawable).bitmap
        val fg = (f.fgView.drawable as BitmapDrawable).bitmap
        assertEquals(prefs.getInt("bg_size", 0), bg.width)
        assertEquals(prefs.getInt("fg_size", 0), fg.width)
        assertEquals(bgColor, bg.getPixel(bg.width / 2, bg.height / 2))
        assertEquals(0, Color.alpha(bg.getPixel(0, 0)))
        assertTrue(fg.sameAs(solid(fg.width, 0)))
        assertTrue(f.previewBitmap().sameAs(f.editViewModel.editor.composite()))
    }

    // Job 2
    @Test
    fun layerImagesComeFromTheImageMenus() {
        // The 4-pixel red image arrives scaled to the 72-pixel layer and shows at the preview's
        // centre, 36, 36.
        val f = openEditor()
        f.pickImageInto(f.bgView, Color.RED)
        assertTrue(f.layer().sameAs(solid(72, Color.RED)))
        assertEquals(Color.RED, f.previewBitmap().getPixel(36, 36))
        assertTrue((f.bgView.drawable as BitmapDrawable).bitmap.sameAs(f.layer()))

        // Items 5 to 8 load bundled shapes; the expected bitmap is scaled to 72 with filtering, as
        // the layer is. Item 9 restores the default background, 10 clears the layer, and 3 only
        // opens the locked dialog.
        val shapes = listOf(5 to R.drawable.circle, 6 to R.drawable.circle_dark,
            7 to R.drawable.rounded_square, 8 to R.drawable.rounded_square_dark)
        for ((id, res) in shapes) {
            f.imageMenu(f.bgView, id)
            val expected = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.resources, res), 72, 72, true)
            assertTrue(f.layer().sameAs(expected))
        }
        f.imageMenu(f.bgView, 9)
        assertTrue(f.layer().sameAs(f.editViewModel.createDefaultBackground(72)))
        f.imageMenu(f.bgView, 10)
        assertTrue(f.layer().sameAs(solid(72, 0)))
        f.imageMenu(f.bgView, 3)
        assertEquals(1, f.locked())

        // An adaptive app icon offers whole, background and foreground; the foreground is chosen.
        val app = ComponentName("com.example.app", "com.example.app.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        shadowOf(activity.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        shadowOf(activity.packageManager).setUnbadgedApplicationIcon(app.packageName, AdaptiveIconDrawable(
            BitmapDrawable(activity.resources, solid(108, Color.RED)),
            BitmapDrawable(activity.resources, solid(108, Color.BLUE))))
        // Item 2 on the foreground image first selects layer 1, then starts an activity picker.
        // Its result names the launcher activity whose adaptive icon was set above.
        f.imageMenu(f.fgView, 2)
        assertEquals(1, f.layerIndex)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app))
        idle()
        // Index 2 is the foreground choice; picking it puts the blue layer into the foreground and
        // the preview, with a transparent corner.
        val choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.all().filterIsInstance<ImageView>()
        assertEquals(3, choices.size)
        choices[2].performClick()
        idle()
        assertEquals(Color.BLUE, f.layer().getPixel(36, 36))
        assertEquals(0, Color.alpha(f.layer().getPixel(0, 0)))
        assertEquals(Color.BLUE, f.previewBitmap().getPixel(36, 36))
        // Without a foreground layer, its choice is blank
        shadowOf(activity.packageManager).setUnbadgedApplicationIcon(app.packageName, AdaptiveIconDrawable(
            BitmapDrawable(activity.resources, solid(108, Color.RED)), null))
        f.imageMenu(f.fgView, 2)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app))
        idle()
        val blank = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.all().filterIsInstance<ImageView>()[2]
        assertTrue((blank.drawable as BitmapDrawable).bitmap.sameAs(solid(72, 0)))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Item 4 leaves the foreground fully transparent.
        f.imageMenu(f.fgView, 4)
        assertTrue(f.layer().sameAs(solid(72, 0)))
    }

    // Job 3
    @Test
    fun tappingAPanelSelectsItsLayerAndEmptiesUndo() {
        // The colour change enables undo. A tap on the foreground panel then selects layer 1 and
        // fills that panel with the primary colour and the other panel with the dark colour. It
        // also empties both history stacks, so undo turns off.
        val f = openEditor()
        f.click(activity.getString(R.string.change_color))
        assertTrue(f.undoButton.isEnabled)
        // Reads the solid fill of the first layer in a panel's background drawable.
        fun fill(v: View) = ((v.background as LayerDrawable).getDrawable(0) as GradientDrawable).color!!.defaultColor
        f.fgLayout.performClick()
        assertEquals(1, f.layerIndex)
        assertEquals(f.editViewModel.primaryColor, fill(f.fgLayout))
        assertEquals(f.editViewModel.darkColor, fill(f.bgLayout))
        assertFalse(f.undoButton.isEnabled)
        assertTrue(f.undoStack.isEmpty() && f.redoStack.isEmpty())
        f.bgLayout.performClick()
        assertEquals(0, f.layerIndex)
        assertEquals(f.editViewModel.primaryColor, fill(f.bgLayout))
    }

    // Job 4
    @Test
    fun sizeAndOffsetFieldsApplyOnDoneOrLeaving() {
        // The 36-pixel green foreground centred in 72 spans x 18 to 53, and an X offset of 20
        // moves it to 38 to 73. Along row 36 the preview then reads transparent at x 5, bgColor at
        // 20 and 37, and green at 38 and 71.
        val f = openEditor()
        f.pickImageInto(f.fgView, Color.GREEN)
        done(f.fgSizeEdit, "36")                       // centred: x 18 to 53
        f.fgOffsetXEdit.requestFocus()
        f.fgOffsetXEdit.setText("20")                  // x 38 to 73
        // Losing focus, not Done, applies this offset through ValueFocusListener.
        f.fgOffsetXEdit.clearFocus()
        done(f.bgOffsetXEdit, "10")
        val p = f.previewBitmap()
        assertEquals(listOf(0, bgColor, bgColor, Color.GREEN, Color.GREEN),
            listOf(5, 20, 37, 38, 71).map { p.getPixel(it, 36) })
        // An empty size is not applied; the field shows the last applied 36 again.
        done(f.fgSizeEdit, "")
        assertEquals("36", f.fgSizeEdit.text.toString())
    }

    // Job 5
    @Test
    fun zoomStepsByQuarterNeverBelowFullSize() {
        // Each up click adds 25 percent, so two give 150 percent and a 72-pixel preview becomes
        // 108. Down goes 150, 125, 100, and the third click stays at 100, so the width is 72
        // again.
        val f = openEditor()
        val up = f.root.findViewById<Button>(R.id.upButton)
        val down = f.root.findViewById<Button>(R.id.downButton)
        up.performClick(); up.performClick()
        assertEquals(108, f.previewBitmap().width)
        down.performClick(); down.performClick(); down.performClick()
        assertEquals(100, f.editViewModel.scalePercent)
        assertEquals(72, f.previewBitmap().width)
    }

    // Job 6
    @Test
    fun changeColourRewritesMatchingPixels() {
        // The alpha row matches 255 exactly. Its "to" value of 100, switched to percent, becomes
        // 39, because 100 of 255 is 39.2 percent, truncated. The change then writes 39 percent of
        // 255, which is 99, as the alpha.
        val f = openEditor()
        val c = f.colour()
        val gMode = f.byListener<GreenModeToggleListener>() as TextView
        f.rEditFrom.setText("250"); c.redRange.setText("10")        // 255 lies in 250 ± 10
        // The first click sets the green mode to "+", under which 138 falls inside 130 to 140.
        gMode.performClick()
        assertEquals("+", gMode.text.toString())
        f.gEditFrom.setText("130"); c.greenRange.setText("10")      // 138 lies in 130 + 10
        f.bEditFrom.setText("101")                                  // no tolerance: exact
        f.aEditFrom.setText("255"); c.alphaValue.setText("100")
        f.byListener<AltPercentToggleListener>().performClick()     // 100 of 255 is 39 %
        assertEquals("39", c.alphaValue.text.toString())
        f.click(activity.getString(R.string.change_color))
        assertEquals(Color.argb(99, 71, 85, 98), raw(f.layer(), 36, 36))
        assertEquals(0, Color.alpha(f.layer().getPixel(0, 0)))
        gMode.performClick()                                        // "-": 138 lies above 130
        // Green no longer matches, so the restored default background passes through the change
        // and keeps bgColor at its centre.
        f.imageMenu(f.bgView, 9)
        f.click(activity.getString(R.string.change_color))
        assertEquals(bgColor, f.layer().getPixel(36, 36))
    }

    // Job 7
    @Test
    fun pickFillsFromColourOrShowsError() {
        // Section 1 gives the X and Y fields of the pick. At 36, 36 it copies the default
        // background's four channels into the "from" fields. X 72 is past the last column, 71, of
        // the 72-pixel layer, so an error snackbar shows instead.
        val f = openEditor()
        val (x, y) = f.section(1)
        x.setText("36"); y.setText("36")
        f.click(activity.getString(R.string.pick))
        assertEquals(listOf("255", "138", "101", "255"),
            listOf(f.rEditFrom, f.gEditFrom, f.bEditFrom, f.aEditFrom).map { it.text.toString() })
        x.setText("72")
        f.click(activity.getString(R.string.pick))
        assertTrue(activity.window.decorView.all().any {
            it is TextView && it.text.toString() == activity.getString(R.string.snack_pick_err) })
    }

    // Job 8
    @Test
    fun blurUsesSizeFiveAndLockedSigma() {
        // Section 2 is the blur: its size control reads 5 and sigma reads 1.0565. Touching either
        // one opens a locked dialog, two in all, and sigma loses focus.
        val f = openEditor()
        val (sigma) = f.section(2)
        val size = f.byListener<ShowMenuClickListener>() as TextView
        assertEquals("5", size.text.toString())
        assertEquals("1.0565", sigma.text.toString())
        size.performClick(); idle()
        sigma.requestFocus(); idle()
        assertEquals(2, f.locked())
        assertFalse(sigma.hasFocus())
        val before = f.layer()
        f.click(activity.getString(R.string.blur))
        // A 5 × 5 Gaussian of sigma 1.0565 over the alpha at the mask's edge on the diagonal
        val s = 1.0565
        // The normalised sum divides out the weights so they total 1. The truncated result may
        // differ by 1 from the filter's own rounding.
        val px = (2..30).first { Color.alpha(before.getPixel(it, it)) > 0 }
        val py = px
        var sum = 0.0; var weights = 0.0
        for (dy in -2..2) for (dx in -2..2) {
            // At the centre, dx = dy = 0, the weight is 1; at a corner, dx = dy = 2, it is exp(-8
            // / 2.232), about 0.028.
            val w = exp(-(dx * dx + dy * dy) / (2 * s * s))
            sum += Color.alpha(before.getPixel(px + dx, py + dy)) * w; weights += w
        }
        assertEquals((sum / weights).toInt().toDouble(), Color.alpha(f.layer().getPixel(px, py)).toDouble(), 1.0)
        // σ 0 or an empty σ leaves the layer and its history as they are; a tiny σ keeps the pixels
        val blurred = f.layer()
        for (text in listOf("0", "")) {
            sigma.setText(text)
            f.click(activity.getString(R.string.blur))
            assertTrue(f.layer().sameAs(blurred))
            // Only the first blur remains on the undo stack.
            assertEquals(1, f.undoStack.size)
        }
        // With sigma 0.05 every off-centre weight is at most exp(-200), so the centre pixel keeps
        // its value.
        sigma.setText("0.05")
        f.click(activity.getString(R.string.blur))
        assertEquals(blurred.getPixel(36, 36), f.layer().getPixel(36, 36))
    }

    // Job 9
    @Test
    fun grayUsesLockedWeights() {
        // Section 3 is gray, and its three weights are locked on focus. For the default centre,
        // 255 × 0.299 + 138 × 0.587 + 101 × 0.114 = 76.245 + 81.006 + 11.514 = 168.765, which
        // truncates to 168.
        val f = openEditor()
        val weights = f.section(3)
        assertEquals(listOf("0.299", "0.587", "0.114"), weights.map { it.text.toString() })
        weights.forEach { it.requestFocus(); idle() }
        assertEquals(3, f.locked())
        assertTrue(weights.none { it.hasFocus() })
        f.click(activity.getString(R.string.gray))
        val g = (255 * 0.299 + 138 * 0.587 + 101 * 0.114).toInt()
        assertEquals(Color.rgb(g, g, g), f.layer().getPixel(36, 36))
        assertEquals(0, Color.alpha(f.layer().getPixel(0, 0)))
        // Weights summing above 1 stop at white; an empty weight changes neither the layer nor undo and redo
        weights.forEach { it.setText("1") }
        f.click(activity.getString(R.string.gray))
        assertEquals(Color.WHITE, f.layer().getPixel(36, 36))
        // Undoing the white result leaves one gray on the undo stack and the white one on redo.
        f.undoButton.performClick()
        weights[0].setText("")
        f.click(activity.getString(R.string.gray))
        assertEquals(Color.rgb(g, g, g), f.layer().getPixel(36, 36))
        assertEquals(1, f.undoStack.size)
        assertTrue(f.redoButton.isEnabled)
    }

    // Job 10
    @Test
    fun undoAndRedoStepThroughColourBlurAndGray() {
        // Records the layer after each of three edits, then steps back and forth comparing at each
        // step. The last assert checks that each edit changed the bitmap, since otherwise the
        // stack checks would prove nothing.
        val f = openEditor()
        val states = mutableListOf(f.layer())
        // The "from" fields hold the default centre colour, so the colour change matches and
        // alters the layer.
        f.rEditFrom.setText("255"); f.gEditFrom.setText("138"); f.bEditFrom.setText("101")
        f.click(activity.getString(R.string.change_color)); states += f.layer()
        f.section(2); f.click(activity.getString(R.string.blur)); states += f.layer()
        f.section(3); f.click(activity.getString(R.string.gray)); states += f.layer()
        for (i in 2 downTo 0) {
            f.undoButton.performClick()
            assertTrue(f.layer().sameAs(states[i]))
        }
        for (i in 1..3) {
            f.redoButton.performClick()
            assertTrue(f.layer().sameAs(states[i]))
        }
        assertFalse(states[1].sameAs(states[0]) || states[2].sameAs(states[1]) || states[3].sameAs(states[2]))
    }

    // Job 11
    @Test
    fun saveStoresNewIconAndArchivesStoredOne() {
        // Saving a new icon returns to the gallery with id 1 and name icon1. Reopening it with the
        // icon argument, setting the background size to 90 and saving again updates the row. The
        // old size, 72, becomes its single history entry.
        val f = openEditor()
        f.fab().performClick(); idle()
        assertEquals(R.id.nav_home, nav().currentDestination?.id)
        val icon = (shown() as GalleryFragment).adapter.icons.single()
        assertEquals(1, icon.id)
        assertEquals("icon1", icon.name)

        nav().navigate(R.id.nav_edit, bundleOf("icon" to icon)); idle()
        val e = shown() as EditFragment
        done(e.bgSizeEdit, "90")
        e.fab().performClick(); idle()
        assertEquals(R.id.nav_home, nav().currentDestination?.id)
        assertEquals(90, (shown() as GalleryFragment).adapter.icons.single().bgSize)
        assertEquals(listOf(72), IconDao(activity).loadHistory(icon).map { it.bgSize })
    }

    /**
     * The editor's save button.
     */
    private fun EditFragment.fab() = root.findViewById<View>(R.id.fab_edit)

    // Job 12
    @Test
    fun leavingWithPendingEditsAsksFirst() {
        // After an unsaved offset change, back shows the not-saved dialog, and its negative button
        // keeps the editor open.
        var f = openEditor()
        done(f.fgOffsetXEdit, "5")
        activity.onBackPressed(); idle()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.message_not_saved), shadowOf(ask).message.toString())
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(R.id.nav_edit, nav().currentDestination?.id)

        // Settings is reached with the editor left on the back stack, and back returns to it
        // without asking.
        drawer(R.id.nav_settings)
        assertEquals(R.id.nav_settings, nav().currentDestination?.id)
        assertEquals(R.id.nav_edit, nav().previousBackStackEntry?.destination?.id)
        activity.onBackPressed(); idle()
        assertEquals(R.id.nav_edit, nav().currentDestination?.id)

        // Leaving for home asks again with a new dialog, and its positive button leaves.
        drawer(R.id.nav_home)
        val ask2 = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(ask, ask2)
        ask2.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(R.id.nav_home, nav().currentDestination?.id)

        // After the layer change is saved, leaving raises no dialog, so the latest dialog is still
        // ask2.
        drawer(R.id.nav_edit)
        f = shown() as EditFragment
        f.imageMenu(f.bgView, 10)
        f.fab().performClick(); idle()
        assertEquals(R.id.nav_home, nav().currentDestination?.id)
        assertEquals(ask2, ShadowAlertDialog.getLatestAlertDialog())
    }

    // Rules: the effective range, its exclude branch and unparsable corners
    @Test
    fun rangeLimitsOrExcludesTheColourChange() {
        // The range turns on only once all four corners hold values. With 30 to 39, both corners
        // change, while x 29 and 40 on row 35 keep bgColor. Exclude reverses this. Emptying a
        // corner turns the range off, and a range then ticked by hand does not limit the change.
        val f = openEditor()
        f.rEditFrom.setText("255"); f.gEditFrom.setText("138"); f.bEditFrom.setText("101")
        val to = Color.rgb(71, 85, 98)
        done(f.rangeFromX, "30"); done(f.rangeFromY, "30"); done(f.rangeToX, "39")
        assertFalse(f.isRangeEnabled.isChecked)
        done(f.rangeToY, "39")
        assertTrue(f.isRangeEnabled.isChecked)
        fun change(): List<Int> {
            f.click(activity.getString(R.string.change_color))
            val l = f.layer()
            return listOf(l.getPixel(30, 30), l.getPixel(39, 39), l.getPixel(29, 35), l.getPixel(40, 35))
        }
        assertEquals(listOf(to, to, bgColor, bgColor), change())
        f.undoButton.performClick()
        f.isRangeExclude.performClick()
        assertEquals(listOf(bgColor, bgColor, to, to), change())
        f.undoButton.performClick()
        done(f.rangeToY, "")
        assertFalse(f.isRangeEnabled.isChecked)
        f.isRangeEnabled.performClick()
        assertEquals(listOf(to, to, to, to), change())
    }

    // Rules: the percent toggles convert the "to" value against the "from" value and back
    @Test
    fun percentTogglesConvertToAndFromPercent() {
        // For each channel row, with "from" 150, a "to" of 50 shows as 33 in percent, since 50 /
        // 150 is 33.3, truncated. It shows 50 again once switched back. With "from" empty, a third
        // click leaves the value at 50 but still switches to percent, so every flag ends up true.
        val f = openEditor()
        val c = f.colour()
        val rows = listOf(
            Triple(f.rEditFrom, c.redValue, f.byListener<RedPercentToggleListener>()),
            Triple(f.gEditFrom, c.greenValue, f.byListener<GreenPercentToggleListener>()),
            Triple(f.bEditFrom, c.blueValue, f.byListener<PercentToggleListener>()),
            Triple(f.aEditFrom, c.alphaValue, f.byListener<AltPercentToggleListener>()))
        for ((from, value, toggle) in rows) {
            from.setText("150"); value.setText("50")
            toggle.performClick()
            assertEquals("33", value.text.toString())
            assertEquals("%", (toggle as TextView).text.toString())
            toggle.performClick()
            assertEquals("50", value.text.toString())
            assertEquals("", toggle.text.toString())
            from.setText("")
            toggle.performClick()
            assertEquals("50", value.text.toString())
        }
        assertTrue(f.rPercent && f.gPercent && f.bPercent && f.aPercent)
    }

    // Rules: undo to empty disables undo; a new edit empties redo
    @Test
    fun undoRedoStackEdges() {
        // Undo down to the start disables undo and enables redo, and redo back to the top disables
        // redo. A gray after an undo empties redo and leaves one entry to undo.
        val f = openEditor()
        f.rEditFrom.setText("255"); f.gEditFrom.setText("138"); f.bEditFrom.setText("101")
        val start = f.layer()
        f.click(activity.getString(R.string.change_color))
        val changed = f.layer()
        f.undoButton.performClick()
        assertTrue(f.layer().sameAs(start))
        assertFalse(f.undoButton.isEnabled)
        assertTrue(f.redoButton.isEnabled)
        f.redoButton.performClick()
        assertTrue(f.layer().sameAs(changed))
        assertFalse(f.redoButton.isEnabled)
        f.undoButton.performClick()
        f.section(3)
        f.click(activity.getString(R.string.gray))
        assertFalse(f.redoButton.isEnabled)
        assertTrue(f.redoStack.isEmpty())
        assertEquals(1, f.undoStack.size)
    }
}
