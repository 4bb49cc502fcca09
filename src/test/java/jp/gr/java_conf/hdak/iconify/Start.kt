/*
 * Renders the app's launched screen to a PNG file that can be viewed outside the test run.
 * launch() builds MainActivity at 360x640dp xhdpi, idles the main looper and draws the decor view
 * onto a bitmap of the same size. It writes the image to the screen.png system property path, or
 * to target/screen.png if that property is not set. main() lets the test run as a plain program:
 * it prints failure traces and exits with 1 on failure.
 */
package jp.gr.java_conf.hdak.iconify

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

/** The app's start: MainActivity launched under Robolectric, its screen written to a PNG. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the pending main-looper work so that layout is done before the decor view's width
        // and height are read.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen.png", "target/screen.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
