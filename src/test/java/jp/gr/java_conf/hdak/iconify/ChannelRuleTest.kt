/*
 * Checks ChannelRule without Android: which of five values around base 100 each mode accepts with
 * range 10, and how resolve turns an input channel into its output.
 */
package jp.gr.java_conf.hdak.iconify

import app.icon.store.ChannelRule
import org.junit.Assert.assertEquals
import org.junit.Test

/** The per-channel rule of the colour change: which values match, and what they become. */
class ChannelRuleTest {
    @Test
    fun modesMatchExactOrWithinTheirRange() {
        fun hits(mode: Int, ranged: Boolean = true) = ChannelRule().apply {
            base = 100; range = 10; this.mode = mode; this.ranged = ranged
        }.let { r -> listOf(89, 90, 100, 110, 111).filter { r.matches(it) } }
        assertEquals(listOf(100), hits(0))
        assertEquals(listOf(90, 100, 110), hits(1))
        assertEquals(listOf(100, 110), hits(2))
        assertEquals(listOf(90, 100), hits(3))
        // Without ranged, mode 1 matches only the base.
        assertEquals(listOf(100), hits(1, ranged = false))
    }

    @Test
    fun resolveKeepsSetsOrTakesPercentAtMost255() {
        val r = ChannelRule()
        assertEquals(138, r.resolve(138))
        r.setValue("71")
        assertEquals(71, r.resolve(138))
        r.setValue("300")
        assertEquals(255, r.resolve(138))
        r.percent = true
        r.setValue("50")
        // Percent takes 50 of 138 as 69; 200 percent would give 276, which is capped at 255.
        assertEquals(69, r.resolve(138))
        r.setValue("200")
        assertEquals(255, r.resolve(138))
    }
}
