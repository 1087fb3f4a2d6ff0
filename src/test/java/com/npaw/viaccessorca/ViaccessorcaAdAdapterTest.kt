package com.npaw.viaccessorca

import com.npaw.analytics.video.ads.AdAdapter
import com.viaccessorca.voplayer.VOPlayer.AdTunnelInformation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ViaccessorcaAdAdapterTest : AdapterTest() {

    /**
     * Quartile numbers come back in recorded order, as strings, since recorded params are strings.
     */
    private fun quartiles() = videoAdapter.events.filter { it.name == "quartile" }.map { it.params["quartile"] }

    // 7. Ads

    @Test
    fun `an ad break with two ads starts, joins and stops each, keeps the break's values between them and ends, then content duration is read again`() {
        startAndJoin()
        info(11000, 11015, AdTunnelInformation("MidRoll", 2, 0.0))
        assertEquals(null, adapter.duration)
        info(11000, 11016, AdTunnelInformation("MidRoll", 2, 15_000.0))
        // The 15 000 ms from the tunnel information is expected back as 15.0 s.
        assertEquals(15.0, adAdapter.duration!!, 0.0)
        info(8000, 8003)
        info(11000, 11017)
        // After the first ad's stop, the break's position and ad count stay, but the ad duration
        // is cleared until the next 11016.
        assertEquals(listOf(AdAdapter.AdPosition.MID, 2, null), listOf(adAdapter.position, adAdapter.givenAds, adAdapter.duration))
        info(11000, 11016, AdTunnelInformation("MidRoll", 1, 10_000.0))
        info(8000, 8003)
        info(11000, 11017)
        info(11000, 11018)
        assertEquals(listOf("adBreakStart", "start", "join", "stop", "start", "join", "stop", "adBreakStop"), names("ad"))
        assertEquals(mapOf("position" to "MID", "givenAds" to "2"), last("adBreakStart", "ad"))
        assertEquals(600.0, adapter.duration!!, 0.0)
    }

    @Test
    fun `the tunnel type gives the break's position and ad count, and a break without one gives the defaults`() {
        // Each pass closes the break with 11018, so the next 11015 records a new adBreakStart. The
        // unrecognized "Other" gives PRE here because content has not joined.
        for ((type, position) in listOf("PreRoll" to "PRE", "MidRoll" to "MID", "EndRoll" to "POST", "Other" to "PRE")) {
            info(11000, 11015, AdTunnelInformation(type, 3, 0.0))
            info(11000, 11018)
            assertEquals(mapOf("position" to position, "givenAds" to "3"), last("adBreakStart", "ad"))
        }
        info(11000, 11015)
        info(11000, 11018)
        // Without tunnel information, no givenAds param is recorded at all.
        assertEquals(mapOf("position" to "PRE"), last("adBreakStart", "ad"))
        startAndJoin()
        info(11000, 11015, AdTunnelInformation("Other", 3, 0.0))
        assertEquals("MID", last("adBreakStart", "ad")["position"])
    }

    @Test
    fun `the ad stop carries the playhead last read, not where the player moved since`() {
        startAd(durationMs = null)
        player.currentPosition = 4_000
        // Reading the playhead here gives 4.0. The later move to 9 000 ms is never read, and the
        // stop is expected to carry 4.0.
        assertEquals(4.0, adAdapter.playhead!!, 0.0)
        player.currentPosition = 9_000
        info(11000, 11017)
        assertEquals("4.0", last("stop", "ad")["playhead"])
    }

    // 8. Quartiles

    @Test
    fun `quartiles 1, 2 and 3 fire as the playhead passes each quarter`() {
        startAd()
        // For a 10 000 ms ad, 2 500, 5 000 and 7 500 ms are exactly the three quarters, and each
        // must add one quartile.
        for ((position, count) in listOf(2_500 to 1, 5_000 to 2, 7_500 to 3)) {
            player.currentPosition = position
            await { quartiles().size == count }
        }
        assertEquals(listOf("1", "2", "3"), quartiles())
    }

    @Test
    fun `a jump past three quarters fires all three in order, and after the stop the next ad counts from 1`() {
        startAd()
        // 8 000 ms is past 7 500, so one move is expected to give all three quartiles in order.
        player.currentPosition = 8_000
        await { quartiles().size == 3 }
        assertEquals(listOf("1", "2", "3"), quartiles())
        info(11000, 11017)
        // The wait shows that no further quartile follows the stop.
        Thread.sleep(500)
        assertEquals(3, quartiles().size)
        // The position is already 3 000 ms when the next ad's 10 000 ms duration arrives. That is
        // past its first quarter at 2 500, so quartile 1 is expected again.
        player.currentPosition = 3_000
        info(11000, 11016, AdTunnelInformation("MidRoll", 1, 10_000.0))
        await { quartiles().size == 4 }
        assertEquals("1", quartiles().last())
    }

    @Test
    fun `no quartile fires while the ad's duration is unknown`() {
        startAd(durationMs = null)
        player.currentPosition = 8_000
        // With no duration the quarters cannot be computed, so none is expected even after
        // waiting.
        Thread.sleep(600)
        assertEquals(emptyList<String>(), quartiles())
    }

    // 9. Ad errors

    @Test
    fun `information with extra 11012 or 11019 reports an ad error with what, extra and data`() {
        // One error comes through 11012 with string data. The other uses what 1 with extra 11019
        // and no data.
        info(11000, 11012, "vmap.xml")
        info(1, 11019)
        val errors = videoAdapter.events.filter { it.source == "ad" && it.name == "error" }.map { it.params }
        assertEquals(listOf("MEDIA_ERROR_FAILED_TO_PARSE_VMAP", "MEDIA_ERROR_FAILED_TO_PARSE_VAST"), errors.map { it["errorMessage"] })
        // errorMetadata is a JSON string. error.what and error.extra are numbers, and error.data
        // is present only when data was given.
        val vmap = JSONObject(errors[0]["errorMetadata"]!!)
        assertEquals(listOf(11000, 11012, "vmap.xml"), listOf(vmap.get("error.what"), vmap.get("error.extra"), vmap.get("error.data")))
        val vast = JSONObject(errors[1]["errorMetadata"]!!)
        assertEquals(listOf(1, 11019), listOf(vast.get("error.what"), vast.get("error.extra")))
        assertFalse(vast.has("error.data"))
    }
}
