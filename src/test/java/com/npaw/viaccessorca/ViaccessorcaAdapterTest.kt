package com.npaw.viaccessorca

import com.viaccessorca.voplayer.VODownloadedFragment
import com.viaccessorca.voplayer.VOPlayer
import com.viaccessorca.voplayer.VOPlayer.PlayerState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ViaccessorcaAdapterTest : AdapterTest() {

    // 1. View lifecycle

    @Test
    fun `init state starts a view and the first frame while playing joins it`() {
        state(null, PlayerState.INITIALIZED)
        assertEquals(listOf("start"), names())
        player.isPlaying = true
        info(8000, 8003)
        assertEquals(listOf("start", "join"), names())
    }

    @Test
    fun `a second init state or info 11400 11404 stops the open view before a new one starts`() {
        startAndJoin()
        state(PlayerState.PLAYING, PlayerState.INITIALIZED)
        info(11400, 11404)
        // A second INITIALIZED and 11400/11404 each give a stop, then a start. The stop clears the
        // joined flag, so no join follows.
        assertEquals(listOf("start", "join", "stop", "start", "stop", "start"), names())
    }

    @Test
    fun `init states start only while autoStartOnInitState is set, onPrepared and 11400 11402 start`() {
        // With the flag off, INITIALIZED and both 11400 codes start nothing, while onPrepared
        // still starts a view.
        adapter.autoStartOnInitState = false
        state(null, PlayerState.INITIALIZED)
        info(11400, 11404)
        info(11400, 11402)
        assertEquals(listOf<String>(), names())
        player.notifyPrepared()
        assertEquals(listOf("start"), names())
        player.notifyCompletion()
        adapter.autoStartOnInitState = true
        // After completion has stopped the view, 11400/11402 starts a new one once the flag is
        // back on.
        info(11400, 11402)
        assertEquals(listOf("start", "stop", "start"), names())
    }

    @Test
    fun `only a move from PAUSED to PLAYING joins`() {
        state(null, PlayerState.INITIALIZED)
        player.isPlaying = true
        // INITIALIZED to PLAYING does not join, even while isPlaying is true.
        state(PlayerState.INITIALIZED, PlayerState.PLAYING)
        assertEquals(listOf("start"), names())
        state(PlayerState.PAUSED, PlayerState.PLAYING)
        assertEquals(listOf("start", "join"), names())
    }

    @Test
    fun `completion stops a running ad first, then the view with totalBytes, playhead and bitrate`() {
        // This bitrate is expected back in the stop's bitrate param as 2000000.
        player.httpStreamingAlternateBitrate = 2_000_000
        startAndJoin()
        player.currentPosition = 42_000
        adapter.playhead // read as the host's ping would
        startAd()
        player.notifyCompletion()
        val stops = videoAdapter.events.filter { it.name == "stop" }
        // The running ad is stopped before the content view.
        assertEquals(listOf("ad", "content"), stops.map { it.source })
        // No fragment was downloaded, so totalBytes is 0.
        assertEquals("0", stops[1].params["totalBytes"])
        assertEquals("42.0", stops[1].params["playhead"])
        assertEquals("2000000", stops[1].params["bitrate"])
    }

    @Test
    fun `after unregisterListeners player events change nothing`() {
        adapter.unregisterListeners()
        adAdapter.unregisterListeners()
        state(null, PlayerState.INITIALIZED)
        player.notifyPrepared()
        info(11000, 11015)
        player.notifyError(1, 4001)
        // Nothing is recorded, so after unregistering no player event reaches either adapter.
        assertEquals(emptyList<Any>(), videoAdapter.events)
    }

    // 2. Pause and resume

    @Test
    fun `any information event pauses and resumes the joined view by isPlaying`() {
        startAndJoin()
        player.isPlaying = false
        // The 1/0 code only triggers the isPlaying check: pause follows false and resume follows
        // true.
        info(1, 0)
        player.isPlaying = true
        info(1, 0)
        assertEquals(listOf("start", "join", "pause", "resume"), names())
    }

    @Test
    fun `before join nothing pauses, and while an ad runs the ad pauses and resumes`() {
        state(null, PlayerState.INITIALIZED)
        info(1, 0)
        assertEquals(listOf("start"), names())
        player.isPlaying = true
        info(8000, 8003)
        startAd()
        player.isPlaying = false
        info(1, 0)
        player.isPlaying = true
        info(1, 0)
        // While the ad runs, content gets no pause or resume; both are expected on the ad source.
        assertEquals(listOf("start", "join"), names())
        assertEquals(listOf("adBreakStart", "start", "join", "pause", "resume"), names("ad"))
    }

    // 3. Buffering and seeking

    @Test
    fun `a buffering update opens a buffer after the delay and 100 percent ends it`() {
        startAndJoin()
        // At 20 percent no buffer opens at once, so bufferBegin is awaited.
        player.notifyBufferingUpdate(20)
        await { "bufferBegin" in names() }
        player.notifyBufferingUpdate(100)
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd"), names())
    }

    @Test
    fun `a buffer shorter than the delay reports nothing, and none opens while seeking`() {
        startAndJoin()
        player.notifyBufferingUpdate(20)
        // Reaching 100 percent before the delay is expected to leave no bufferBegin.
        player.notifyBufferingUpdate(100)
        // After this, only seekBegin and seekEnd are expected, with no buffer events even though
        // 20 percent is held for 300 ms.
        player.notifySeekComplete()
        player.notifyBufferingUpdate(20)
        Thread.sleep(300)
        player.notifyBufferingUpdate(100)
        assertEquals(listOf("start", "join", "seekBegin", "seekEnd"), names())
    }

    @Test
    fun `during an ad break a new buffer goes to the ad, a content buffer opened before is closed by content`() {
        startAndJoin()
        player.notifyBufferingUpdate(20)
        await { "bufferBegin" in names() }
        startAd()
        // The content buffer opened before the ad is closed on content when 100 percent arrives
        // during the break.
        player.notifyBufferingUpdate(100)
        assertEquals("bufferEnd", names().last())
        // A buffer opened during the break is expected on the ad source only.
        player.notifyBufferingUpdate(20)
        await { "bufferBegin" in names("ad") }
        player.notifyBufferingUpdate(100)
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd"), names())
        assertEquals(listOf("bufferBegin", "bufferEnd"), names("ad").takeLast(2))
    }

    // 4. Content errors

    @Test
    fun `an error reports its code and message with what and extra, and ends the view`() {
        startAndJoin()
        player.notifyError(1, 4005)
        val error = last("error")
        assertEquals("4005", error["errorCode"])
        assertEquals("MEDIA_ERROR_NETWORK_HTTP_UNAUTHORIZED", error["errorMessage"])
        val metadata = JSONObject(error["errorMetadata"]!!)
        assertEquals(1, metadata.getInt("error.what"))
        assertEquals(4005, metadata.getInt("error.extra"))
        assertEquals("stop", names().last())
    }

    @Test
    fun `error messages match extra before what in list order, else UNKNOWN ERROR`() {
        // The error code is the extra each time. With extra 0, the message comes from what 4001.
        // With extra 4002, the message comes from the extra. (1, 2) matches neither. No view was
        // started, so no stop follows.
        player.notifyError(4001, 0)
        player.notifyError(3101, 4002)
        player.notifyError(1, 2)
        val errors = videoAdapter.events.filter { it.name == "error" }.map { it.params["errorCode"] to it.params["errorMessage"] }
        assertEquals(listOf("0" to "MEDIA_INFO_NETWORK_DOWN", "4002" to "MEDIA_INFO_NETWORK_NO_FILE", "2" to "UNKNOWN ERROR"), errors)
    }

    @Test
    fun `what 11000 and the VMAP and VAST codes anywhere go to the ad adapter`() {
        player.notifyError(11000, 1)
        player.notifyError(1, 11012)
        player.notifyError(11019, 0)
        // None of these reach content. The ad source gets all three, with what 11000 and extra 1
        // as UNKNOWN ERROR.
        assertEquals(listOf<String>(), names())
        val messages = videoAdapter.events.filter { it.source == "ad" }.map { it.params["errorMessage"] }
        assertEquals(listOf("UNKNOWN ERROR", "MEDIA_ERROR_FAILED_TO_PARSE_VMAP", "MEDIA_ERROR_FAILED_TO_PARSE_VAST"), messages)
    }

    // 5. Content values

    @Test
    fun `playhead is in seconds and keeps the last non-zero value, ignoring the ad's time`() {
        startAndJoin()
        player.currentPosition = 12_500
        // 12 500 ms reads as 12.5 s.
        assertEquals(12.5, adapter.playhead!!, 0.0)
        player.currentPosition = 0
        // A position of 0 keeps the last value, 12.5.
        assertEquals(12.5, adapter.playhead!!, 0.0)
        startAd()
        player.currentPosition = 3_000
        // During the ad, the player's 3 000 ms is not taken as the content playhead.
        assertEquals(12.5, adapter.playhead!!, 0.0)
    }

    @Test
    fun `duration is in seconds outside an ad break, and a duration of 0 after join is live`() {
        player.duration = 0
        state(null, PlayerState.INITIALIZED)
        // Before join, live is null even with a duration of 0.
        assertNull(adapter.isLive())
        player.isPlaying = true
        info(8000, 8003)
        // After join, a duration of 0 reads as live. Setting 90 000 ms then reads as not live and
        // as 90.0 s.
        assertEquals(true, adapter.isLive())
        player.duration = 90_000
        assertEquals(false, adapter.isLive())
        assertEquals(90.0, adapter.duration!!, 0.0)
        info(11000, 11015)
        // 11015 opens a break, so the content duration becomes null.
        assertNull(adapter.duration)
    }

    @Test
    fun `rendition comes from size and bitrate, and bitrate is null while the player throws`() {
        player.setVideoSize(1280, 720)
        player.httpStreamingAlternateBitrate = 2_500_000
        // The rendition is width x height, then @ and the bitrate in Mbps with two decimals: 2 500
        // 000 bps gives 2.50Mbps.
        assertEquals("1280x720@2.50Mbps", adapter.rendition)
        // With a null URL the bitrate is expected to be null, and the rendition drops its @ part.
        player.streamURL = null
        assertNull(adapter.bitrate)
        assertEquals("1280x720", adapter.rendition)
    }

    @Test
    fun `player version carries the SDK version only when a Context is given`() {
        // This adapter is unregistered at once, since the @After cleans up only the fixture's
        // adapters.
        val withContext = ViaccessorcaAdapter(player, RuntimeEnvironment.getApplication())
        withContext.unregisterListeners()
        // With a Context, the SDK version follows a hyphen. The fixture adapter, built without
        // one, gives only the name.
        assertEquals("Viaccess-Orca-" + VOPlayer.getSdkVersion(RuntimeEnvironment.getApplication()), withContext.playerVersion)
        assertEquals("Viaccess-Orca", adapter.playerVersion)
    }

    @Test
    fun `total bytes add up fragments by media type, an unknown one included, and are 0 after stop`() {
        startAndJoin()
        // Types 0 and 1 and the unknown 7 all count: 1 000 + 300 + 2 000 + 40 = 3 340.
        for ((type, size) in listOf(0 to 1_000L, 1 to 300L, 0 to 2_000L, 7 to 40L)) {
            player.setDownloadedFragment(type, VODownloadedFragment("https://media.example.com/f", 1, 4_000, size, 10))
            info(1100, type)
        }
        // No fragment was set for extra 3, and the total is expected to stay at 3 340.
        info(1100, 3)
        assertEquals(3_340L, adapter.totalBytes)
        player.notifyCompletion()
        assertEquals("3340", last("stop")["totalBytes"])
        // The stop reports 3340, and the count starts again from 0.
        assertEquals(0L, adapter.totalBytes)
    }

    // 6. Multicast

    @Test
    fun `a reported multicast state goes into the mapped param of the content's events`() {
        // With slot 3 mapped, state 2 is expected as SMARTLIB_MULTICAST_ACTIVE in the join's
        // param3.
        adapter.reportMulticastVideoABR(3)
        state(null, PlayerState.INITIALIZED)
        info(25000, 25003, 2)
        player.isPlaying = true
        info(8000, 8003)
        assertEquals("SMARTLIB_MULTICAST_ACTIVE", last("join")["param3"])
    }

    @Test
    fun `unmapped slots and unknown states report nothing, and stop clears the state but keeps the mapping`() {
        state(null, PlayerState.INITIALIZED)
        info(25000, 25003, 2)
        player.isPlaying = true
        info(8000, 8003)
        // State 2 came before any slot was mapped, so the join has no param. After mapping, the
        // unknown state -1 leaves the pause without one.
        adapter.reportMulticastVideoABR(3)
        info(25000, 25003, -1)
        player.isPlaying = false
        info(1, 0)
        assertFalse(videoAdapter.events.any { event -> event.params.keys.any { it.startsWith("param") } })
        // State 1 after an earlier active state is expected as INACTIVE_WAS_ACTIVE on the stop.
        info(25000, 25003, 1)
        player.notifyCompletion()
        assertEquals("SMARTLIB_MULTICAST_INACTIVE_WAS_ACTIVE", last("stop")["param3"])
        state(null, PlayerState.INITIALIZED)
        // The stop cleared the state, so the next start has no param3, though slot 3 is still
        // mapped.
        assertNull(last("start")["param3"])
        info(25000, 25003, 0)
        player.notifyCompletion()
        // State 0 with no earlier active state gives plain INACTIVE.
        assertEquals("SMARTLIB_MULTICAST_INACTIVE", last("stop")["param3"])
    }
}
