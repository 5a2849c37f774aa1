/*
 * Feeds EcuFramer byte streams built by FrameBuilder and records the socPct of each frame it hands
 * to its callback, so a list shows which frames survived and in what order.
 */
package nl.bradetec.birodash.service

import nl.bradetec.birodash.data.EcuFrame
import nl.bradetec.birodash.stubs.FrameBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class EcuFramerTest {
    private val got = mutableListOf<Int>()
    private val framer = EcuFramer { got += it.socPct }
    private fun frame(soc: Int, bad: Boolean = false) = FrameBuilder.build(mapOf("socPct" to "$soc"), bad)

    @Test fun framesSplitAnywhereAndNoiseBetween() {
        // The noise has a lone 0x55 and a half preamble 0x55 0xAA just before frame 11, and
        // one-byte feeds split every frame across 300 calls.
        val stream = byteArrayOf(1, 0x55, 2) + frame(10) + byteArrayOf(0x55, 0xAA.toByte()) + frame(11) + frame(12)
        stream.forEach { framer.feed(byteArrayOf(it)) }
        assertEquals(listOf(10, 11, 12), got)
    }

    @Test fun resyncsAfterACutOffOrSpoiltFrame() {
        // A frame cut off after 100 bytes hides the next frame's preamble inside its 300 bytes.
        framer.feed(frame(20).copyOf(100) + frame(21) + frame(22, bad = true) + frame(23), EcuFrame.SIZE * 3 + 100)
        assertEquals(listOf(21, 23), got)
    }
}
