package com.npaw.viaccessorca

import com.npaw.analytics.video.VideoAdapter
import com.viaccessorca.voplayer.VOPlayer
import com.viaccessorca.voplayer.VOPlayer.AdTunnelInformation
import com.viaccessorca.voplayer.VOPlayer.PlayerState
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Both adapters on one stand-in player, joined by the host's VideoAdapter as the example does. */
@RunWith(RobolectricTestRunner::class)
abstract class AdapterTest {
    val player = VOPlayer().apply {
        streamURL = "https://media.example.com/content.mpd"
        duration = 600_000
    }
    val adapter = ViaccessorcaAdapter(player, null)
    val adAdapter = ViaccessorcaAdAdapter(player, null)
    val videoAdapter = VideoAdapter(adapter, adAdapter)

    @After
    fun unregister() {
        adapter.unregisterListeners()
        adAdapter.unregisterListeners()
    }

    fun info(what: Int, extra: Int, data: Any? = null) = player.notifyInformation(what, extra, data)

    /**
     * A what of 8000 with extra 8008 carries a StateInfo of the old and new player state. Null as
     * the old state is what the start tests pass for a first init.
     */
    fun state(oldState: PlayerState?, newState: PlayerState) = info(8000, 8008, VOPlayer.StateInfo(oldState, newState))

    /**
     * This works on the snapshot copy that getEvents returns, so assertions compare whole ordered
     * sequences.
     */
    fun names(source: String = "content") = videoAdapter.events.filter { it.source == source }.map { it.name }

    /**
     * This throws if no such event was recorded, so a missing event fails the test instead of
     * yielding null.
     */
    fun last(name: String, source: String = "content") =
        videoAdapter.events.last { it.source == source && it.name == name }.params

    /**
     * This puts the view in the joined state that other tests build on. INITIALIZED starts it, and
     * 8003 while isPlaying is true joins it. The 1 000 ms position gives a non-zero playhead.
     */
    fun startAndJoin() {
        state(null, PlayerState.INITIALIZED)
        player.isPlaying = true
        player.currentPosition = 1_000
        info(8000, 8003)
    }

    /**
     * This sends 11015, then 11016 with the ad's length in ms, then 8003 to join the ad. Passing
     * null leaves the ad's duration unknown.
     */
    fun startAd(durationMs: Double? = 10_000.0) {
        info(11000, 11015, AdTunnelInformation("MidRoll", 1, 0.0))
        info(11000, 11016, durationMs?.let { AdTunnelInformation("MidRoll", 1, it) })
        info(8000, 8003)
    }

    /** Polls until the condition holds, failing after a generous limit. */
    fun await(condition: () -> Boolean) {
        // The 10 s deadline is checked before each sleep, so a failure lists the events recorded
        // by then.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; events: ${videoAdapter.events}" }
            Thread.sleep(10)
        }
    }
}
