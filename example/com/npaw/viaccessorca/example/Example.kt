// The start: plays the part of the host that loads the adapters (the analytics library, here its
// stand-in), raises one view through the stand-in player's own listener calls, and prints what the
// adapters report.
package com.npaw.viaccessorca.example

import com.npaw.analytics.video.VideoAdapter
import com.npaw.viaccessorca.ViaccessorcaAdAdapter
import com.npaw.viaccessorca.ViaccessorcaAdapter
import com.viaccessorca.voplayer.VODownloadedFragment
import com.viaccessorca.voplayer.VOPlayer
import com.viaccessorca.voplayer.VOPlayer.PlayerState

fun main() {
    val player = VOPlayer().apply {
        streamURL = "https://media.example.com/content/manifest.mpd"
        duration = 600_000
        setVideoSize(1280, 720)
        httpStreamingAlternateBitrate = 2_500_000
        // The adapter reports httpStreamingAlternateBitrate as bitrate and
        // httpStreamingCurrentBitrate as throughput, so these print as 2500000 and 8000000.
        httpStreamingCurrentBitrate = 8_000_000
    }
    val adapter = ViaccessorcaAdapter(player, null)
    val adAdapter = ViaccessorcaAdAdapter(player, null)
    val videoAdapter = VideoAdapter(adapter, adAdapter)
    // Maps custom dimension 3 to multicast type 25003, whose state the 25000 event below sets to
    // SMARTLIB_MULTICAST_ACTIVE.
    adapter.reportMulticastVideoABR(3)
    val printValues = { moment: String ->
        println("values $moment: playhead=${adapter.playhead} duration=${adapter.duration} " +
                "live=${adapter.isLive()} rendition=${adapter.rendition} bitrate=${adapter.bitrate} " +
                "throughput=${adapter.throughput} resource=${adapter.resource} " +
                "playerVersion=${adapter.playerVersion} totalBytes=${adapter.totalBytes}")
    }

    // The view starts, multicast becomes active, and the first frame joins it.
    player.notifyInformation(8000, 8008, VOPlayer.StateInfo(null, PlayerState.INITIALIZED))
    player.notifyInformation(25000, 25003, 2)
    player.isPlaying = true
    player.currentPosition = 1_000
    // isPlaying is set first because the content adapter fires join on 8000/8003 only while the
    // player is playing.
    player.notifyInformation(8000, 8003, null)

    // A video and an audio fragment are downloaded.
    player.setDownloadedFragment(0, VODownloadedFragment("https://media.example.com/v1.m4s", 2_500_000, 4_000, 1_250_000, 400))
    player.notifyInformation(1100, 0, null)
    player.setDownloadedFragment(1, VODownloadedFragment("https://media.example.com/a1.m4s", 128_000, 4_000, 64_000, 50))
    player.notifyInformation(1100, 1, null)
    printValues("after join")

    // A buffer, then a seek.
    player.notifyBufferingUpdate(40)
    // Buffer begin is delayed 50 ms, and a 100 percent update arriving before it fires cancels it,
    // so the loop waits for the begin first.
    while (videoAdapter.events.none { it.name == "bufferBegin" }) Thread.sleep(10)
    player.notifyBufferingUpdate(100)
    player.currentPosition = 30_000
    player.notifySeekComplete()
    player.notifyBufferingUpdate(100)

    // A pause and a resume.
    player.isPlaying = false
    player.notifyInformation(8000, 8008, VOPlayer.StateInfo(PlayerState.PLAYING, PlayerState.PAUSED))
    player.isPlaying = true
    player.notifyInformation(8000, 8008, VOPlayer.StateInfo(PlayerState.PAUSED, PlayerState.PLAYING))

    // A mid-roll break with one 10 s ad, its position moved past each quarter.
    player.notifyInformation(11000, 11015, VOPlayer.AdTunnelInformation("MidRoll", 1, 10_000.0))
    player.notifyInformation(11000, 11016, VOPlayer.AdTunnelInformation("MidRoll", 1, 10_000.0))
    player.currentPosition = 0
    player.notifyInformation(8000, 8003, null)
    // The ad duration is 10 s, so 2.6 s gives 0.26, past quartile 1. Sleeping 500 ms gives the 200
    // ms quartile timer time to tick.
    for (position in listOf(2_600, 5_100, 7_600, 10_000)) {
        player.currentPosition = position
        Thread.sleep(500)
    }
    player.notifyInformation(11000, 11017, null)
    player.notifyInformation(11000, 11018, null)
    player.currentPosition = 61_000

    // A VMAP that cannot be parsed, then the end of the content.
    player.notifyInformation(11000, 11012, "https://ads.example.com/vmap.xml")
    printValues("before completion")
    player.notifyCompletion()

    videoAdapter.events.forEach { println(it) }
    adapter.unregisterListeners()
    adAdapter.unregisterListeners()
}
