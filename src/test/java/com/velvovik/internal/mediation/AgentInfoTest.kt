/*
 * Pins the keys AgentInfo.key builds from a label, a format flag, a banner size and two booleans:
 * a prefix for the format plus the label, with a size suffix only when the size and the booleans
 * allow it, and null when the flag maps to no prefix or a banner has no size.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AgentInfoTest {
    private val info = AgentInfo("InMobi", "bid")

    @Test
    fun keyOfBannerSizes() {
        assertEquals("banner_xMREC", info.key("x", 1, AdSize.MEDIUM_RECTANGLE, true, true))
        assertEquals("banner_x", info.key("x", 1, AdSize.MEDIUM_RECTANGLE, false, false))
        assertEquals("banner_xLEAD", info.key("x", 1, AdSize.LEADERBOARD, true, true))
        assertEquals("banner_x", info.key("x", 1, AdSize.LEADERBOARD, true, false))
        assertEquals("banner_x", info.key("x", 1, AdSize.BANNER, true, true))
        // A banner key needs a size, so a null size gives no key.
        assertNull(info.key("x", 1, null, true, true))
    }

    @Test
    fun keyOfFullScreenAndOtherFormats() {
        assertEquals("inter_x", info.key("x", 2, null, false, false))
        assertEquals("reward_x", info.key("x", 4, null, false, false))
        assertEquals("native_x", info.key("x", 8, null, false, false))
        assertEquals("openapp_x", info.key("x", 64, null, false, false))
        // Flag 9, which is 1 plus 8, maps to a combined banner_native prefix, while 10 (2 plus 8)
        // and 16 give no key.
        assertEquals("banner_native_x", info.key("x", 9, null, false, false))
        assertNull(info.key("x", 16, null, false, false))
        assertNull(info.key("x", 10, null, false, false))
    }
}
