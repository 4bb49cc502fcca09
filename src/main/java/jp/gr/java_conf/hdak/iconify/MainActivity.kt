/*
 * Main activity for the app. Each launch it resets the "unlock" preference, then sets it if an app
 * answering the certification intent is signed by the same first signer as this app. It then
 * stores default icon sizes and wires the toolbar, drawer and NavigationViewEx to the navigation
 * controller. Back presses are swallowed while the shown fragment is a locked Lockable.
 * onSupportNavigateUp relies on appBarConfiguration, which onCreate assigns.
 */
package jp.gr.java_conf.hdak.iconify

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.preference.PreferenceManager
import app.icon.ui.Lockable
import app.icon.ui.UnlockDialog
import jp.gr.java_conf.hdak.iconify.ui.NavigationViewEx

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate with nav_home and nav_edit as top-level destinations, so
     * onSupportNavigateUp must not run before onCreate finishes.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // navigateUp returns false when it cannot move up, and then the activity's default up
        // handling is used instead.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // The cast expects nav_host_fragment to hold a NavHostFragment; the shown destination is
        // its child fragment under the same id.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val currentFragment =
            navHostFragment.childFragmentManager.findFragmentById(R.id.nav_host_fragment)
        // A Lockable fragment reporting itself locked ignores the back press completely.
        if (currentFragment is Lockable && currentFragment.isLocked()) {
            return
        }
        // Otherwise the press goes to the back-pressed dispatcher so registered callbacks can
        // handle it.
        onBackPressedDispatcher.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        // Reset to false on every launch, so unlock is true only while a matching package is
        // installed at start-up.
        editor.putBoolean("unlock", false)
        editor.apply()

        // Unlock when an app answering the certification intent is signed with the same key.
        val pm = packageManager
        val intent = Intent("jp.gr.java_conf.hdak.iconify.CERTIFICATION")
        // Every resolving activity is checked, and any single match is enough to set unlock to
        // true.
        for (info in pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            var pkgUnlock: String
            var verUnlock: Long
            // Below API 28 the signer comes from GET_SIGNATURES; from 28 on it comes from
            // signingInfo, and the version code is read to match.
            if (Build.VERSION.SDK_INT < 28) {
                val packageInfo = pm.getPackageInfo(info.activityInfo.packageName,
                    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pkgUnlock = packageInfo.signatures[0].toCharsString()
                @Suppress("DEPRECATION")
                verUnlock = packageInfo.versionCode.toLong()
            } else {
                val packageInfo = pm.getPackageInfo(info.activityInfo.packageName,
                    @Suppress("DEPRECATION") PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo
                pkgUnlock = signingInfo.apkContentsSigners[0].toCharsString()
                verUnlock = packageInfo.longVersionCode
            }
            // This app's own first signer is read the same way, once per resolved activity.
            var pkgLockdown: String
            if (Build.VERSION.SDK_INT < 28) {
                @Suppress("DEPRECATION")
                val res = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                pkgLockdown = res.signatures[0].toCharsString()
            } else {
                val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo
                pkgLockdown = signingInfo.apkContentsSigners[0].toCharsString()
            }
            // Only the char-string forms of the first signer of each package are compared.
            if (pkgLockdown == pkgUnlock) {
                editor.putBoolean("unlock", true)
                editor.apply()
                // A matching package with version code below 1, such as 0, still unlocks but also
                // shows UnlockDialog with updateRequired under the tag "update".
                if (verUnlock < 1) {
                    val dialog = UnlockDialog()
                    dialog.updateRequired = true
                    dialog.show(supportFragmentManager, "update")
                }
            }
        }

        // 72 scaled by screen density, for example 144 pixels at density 2.0.
        val defaultSize = (72 * resources.displayMetrics.density).toInt()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultBgSize = sharedPreferences.getInt("bg_size", defaultSize)
        val defaultFgSize = sharedPreferences.getInt("fg_size", defaultSize)
        // Stored sizes win over the default; writing them back means later readers always find
        // both keys present.
        sharedPreferences.edit {
            putInt("bg_size", defaultBgSize)
            putInt("fg_size", defaultFgSize)
        }

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = findViewById<NavigationViewEx>(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(R.id.nav_home, R.id.nav_edit), drawerLayout
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        // Uses NavigationViewEx's own setup, which binds menu items to graph destinations.
        navView.setupWithNavController(navController)
    }
}
