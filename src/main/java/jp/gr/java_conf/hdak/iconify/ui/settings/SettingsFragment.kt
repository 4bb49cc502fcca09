package jp.gr.java_conf.hdak.iconify.ui.settings

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

import jp.gr.java_conf.hdak.iconify.R

/**
 * The preferences that the app reads: layer sizes and the gallery's sort order.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }
}
