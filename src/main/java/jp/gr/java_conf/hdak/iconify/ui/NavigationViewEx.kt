package jp.gr.java_conf.hdak.iconify.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem
import androidx.customview.widget.Openable
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import com.google.android.material.navigation.NavigationView

class NavigationViewEx : NavigationView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    /**
     * Starts empty, so until a matcher is added every unchecked item goes to the original
     * listener.
     */
    val navigationHandlers = mutableListOf<ItemIdMatcher>()

    /**
     * Sets up this view for use with a [NavController], binding its [MenuItem]s to
     * destinations of the [NavController]'s graph and keeping the selected item in sync.
     *
     * @param navController The [NavController] that supplies the graph for this menu.
     */
    fun setupWithNavController(navController: NavController) {
        NavigationUI.setupWithNavController(this, navController)
    }

    /**
     * The given listener is wrapped so that already checked items and matcher-claimed items never
     * reach it.
     */
    override fun setNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener?) {
        val originalListener = listener
        if (originalListener != null) {
            super.setNavigationItemSelectedListener(
                object : OnNavigationItemSelectedListener {
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        // A checked item or one claimed by a matcher only closes the drawer.
                        if (!item.isChecked) {
                            var matched = false
                            // Every matcher is asked even after one matches; any single match is
                            // enough.
                            for (matcher in navigationHandlers) {
                                if (matcher.matches(item.itemId)) {
                                    matched = true
                                }
                            }
                            if (!matched) {
                                return originalListener.onNavigationItemSelected(item)
                            }
                        }
                        // The drawer is closed only when the parent view can be opened and closed;
                        // otherwise the selection is simply reported as unhandled.
                        if (parent !is Openable) {
                            return false
                        }
                        (parent as Openable).close()
                        // Returning false keeps the menu's checked item unchanged for reselected
                        // or claimed items.
                        return false
                    }
                }
            )
        } else {
            super.setNavigationItemSelectedListener(null)
        }
    }

    /**
     * Returns true for menu item ids that should close the drawer without navigating.
     */
    fun interface ItemIdMatcher {
        fun matches(id: Int): Boolean
    }
}
