/*
 * Drives MainActivity under Robolectric to check how the drawer, the toolbar button and Back move
 * between the gallery, trash, settings and edit screens. It also checks start-up preference
 * handling, the unsaved-edits prompt and both buttons of the unlock dialog. The helpers all share
 * the lateinit activity. start() must run first because drawer, navView, destination and shown all
 * read it. choose() and clickToolbarButton() end with idle() so the drawer animation and
 * navigation settle before a test asserts.
 */
package jp.gr.java_conf.hdak.iconify

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import app.icon.ui.UnlockDialog
import jp.gr.java_conf.hdak.iconify.ui.NavigationViewEx
import jp.gr.java_conf.hdak.iconify.ui.edit.EditFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val drawer get() = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
    private val navView get() = activity.findViewById<NavigationViewEx>(R.id.nav_view)
    /**
     * Null while the controller has no current destination, so comparing it with a menu id then
     * fails.
     */
    private val destination get() = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id
    /**
     * Looks inside the NavHostFragment's child manager, which holds the screen actually on show
     * rather than the host itself.
     */
    private val shown: Fragment?
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.findFragmentById(R.id.nav_host_fragment)

    /** Runs the main looper for a second; the drawer's slide advances only as it is drawn. */
    private fun idle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The guard lets idle() run even before start() has assigned activity.
        if (::activity.isInitialized) drawer.computeScroll()
    }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun choose(id: Int) {
        // Opens the drawer first so the item is chosen from an open drawer, as a user would, and
        // callers can check that choosing closes it.
        drawer.openDrawer(GravityCompat.START)
        idle()
        navView.menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun clickToolbarButton() {
        // Takes the toolbar's first ImageButton as its navigation button; first() throws if the
        // toolbar has none.
        activity.findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().first().performClick()
        idle()
    }

    @Test
    fun startsOnGalleryWithToolbarAndDrawer() {
        start()
        assertEquals(R.id.nav_home, destination)
        assertEquals(activity.getString(R.string.menu_home), activity.supportActionBar?.title.toString())
        assertEquals(4, navView.menu.size())
    }

    @Test
    fun startClearsUnlockAndFillsOnlyMissingSizes() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            androidx.test.core.app.ApplicationProvider.getApplicationContext())
        // fg_size is left unset on purpose. Start-up should clear unlock, keep the existing
        // bg_size of 100 and fill only fg_size with 72 dp in pixels, for example 144 at density
        // 2.0.
        prefs.edit().putBoolean("unlock", true).putInt("bg_size", 100).commit()
        start()
        assertFalse(prefs.getBoolean("unlock", true))
        assertEquals(100, prefs.getInt("bg_size", 0))
        assertEquals((72 * activity.resources.displayMetrics.density).toInt(), prefs.getInt("fg_size", 0))
    }

    @Test
    fun drawerOpensEachScreenAndCloses() {
        start()
        // The list ends on nav_home, so each screen is reached from a different one and the loop
        // finishes back on the gallery.
        for (id in listOf(R.id.nav_trash, R.id.nav_settings, R.id.nav_edit, R.id.nav_home)) {
            choose(id)
            assertEquals(id, destination)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        }
    }

    @Test
    fun choosingTheShownScreenOnlyClosesTheDrawer() {
        start()
        val gallery = shown
        choose(R.id.nav_home)
        // assertSame shows that no new fragment was created when the shown screen was chosen
        // again.
        assertSame(gallery, shown)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun toolbarButtonOpensTheDrawerOrGoesUp() {
        start()
        // On the gallery the button opens the drawer; after moving to trash the same button acts
        // as Up and returns to the gallery.
        clickToolbarButton()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        choose(R.id.nav_trash)
        clickToolbarButton()
        assertEquals(R.id.nav_home, destination)
    }

    @Test
    fun backAsksWhileEditsArePendingAndGoesBackElsewhere() {
        start()
        choose(R.id.nav_trash)
        activity.onBackPressed()
        idle()
        assertEquals(R.id.nav_home, destination)

        choose(R.id.nav_edit)
        val editor = shown as EditFragment
        // Entering 100 and pressing Done leaves an edit pending, so Back raises a confirm dialog
        // instead of leaving the screen.
        editor.bgSizeEdit.setText("100")
        editor.bgSizeEdit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        activity.onBackPressed()
        idle()
        assertEquals(R.id.nav_edit, destination)
        // The negative button keeps the editor open; the positive button pressed after the next
        // Back leaves it for the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(R.id.nav_edit, destination)
        activity.onBackPressed()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.nav_home, destination)
    }

    @Test
    fun unlockDialogOpensTheStorePageOrCloses() {
        start()
        choose(R.id.nav_edit)
        val editor = shown as EditFragment
        editor.bgView.performClick()
        // Reaches the popup menu through the click listener on bgView; selecting item 3 there
        // shows the UnlockDialog tagged "locked".
        val menu = (shadowOf(editor.bgView).onClickListener as unnamed.MenuOpenListener).menu.menu
        menu.performIdentifierAction(3, 0)
        idle()
        assertNotNull(editor.parentFragmentManager.findFragmentByTag("locked") as UnlockDialog)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.certificate.iconify"),
            started.data)

        menu.performIdentifierAction(3, 0)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // nextStartedActivity removes each intent as it is read, so null here means the negative
        // button started nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
