package jp.gr.java_conf.hdak.iconify

import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import jp.gr.java_conf.hdak.iconify.ui.NavigationViewEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnGalleryWithToolbarAndDrawer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.nav_home,
            activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertNotNull(activity.supportActionBar)
        assertEquals(activity.getString(R.string.menu_home), activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        assertEquals(4, activity.findViewById<NavigationViewEx>(R.id.nav_view).menu.size())
    }
}
