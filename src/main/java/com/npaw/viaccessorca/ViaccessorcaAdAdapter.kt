/*
 * Reports ad playback from a Viaccess-Orca VOPlayer to the analytics ad adapter. The player pushes
 * information events into onInformation, which stores ad-break and single-ad metadata and then
 * fires one of these events: break start, ad start, join, stop, break stop or a fatal parse error.
 * Starting an ad launches a polling timer that compares playhead with duration and fires quartiles
 * in order. Stopping an ad freezes the playhead, lets the parent report the stop, then clears the
 * per-ad state. Break metadata outlives individual ads and is cleared only when the break ends.
 */
package com.npaw.viaccessorca

import android.content.Context

import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.util.Timer
import com.viaccessorca.voplayer.VOPlayer
import com.viaccessorca.voplayer.VOPlayer.AdTunnelInformation

import org.json.JSONObject

class ViaccessorcaAdAdapter(player: VOPlayer, context: Context?) : AdAdapter<VOPlayer?>(player),
    VOPlayer.OnInformationListener {
    /**
     * Set during fireStop so that getPlayhead returns the cached value instead of reading the
     * player while the stop is reported.
     */
    private var firingStop: Boolean = false
    var viaccessorcaSDKversion: String? = null

    private var quartilesTimer: Timer? = null
    private var lastPlayhead = 0.0
    /**
     * Index of the next quartile to fire; its threshold is this value divided by four, so 1 means
     * 25 % of the ad.
     */
    private var nextQuartileToFire = 0

    private var adTunnelInformation: AdTunnelInformation? = null
    private var adInformation: AdTunnelInformation? = null

    init {
        viaccessorcaSDKversion = if (context != null) VOPlayer.getSdkVersion(context) else null
        nextQuartileToFire = 1 // First quartile: 0, not included
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.setOnInformationListener(this)
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        quartilesTimer?.destroy()
        player?.removeOnInformationListener(this)
    }

    private fun initQuartileTimer() {
        // Destroys any timer left from a previous ad, so two pollers never advance the same
        // counter.
        quartilesTimer?.destroy()
        quartilesTimer = Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                val duration = getDuration() ?: return
                val playhead = getPlayhead() ?: return
                // Example: a playhead of 7.5 s in a 15 s ad gives 0.5, which reaches the threshold
                // 2/4 when quartile 2 is next.
                val currentRelativeTime = playhead / duration
                val nextQuartileRelativeTime = nextQuartileToFire / 4.0
                // At most one quartile fires per tick, so a jump past several thresholds fires
                // them on successive ticks.
                if (currentRelativeTime >= nextQuartileRelativeTime) {
                    fireQuartile(nextQuartileToFire++)
                }
            }
        }, 200)
        quartilesTimer?.start()
    }

    override fun getGivenAds(): Int? {
        // The ad count comes from the break information; without it the parent decides.
        return adTunnelInformation?.numberAds ?: super.getGivenAds()
    }

    override fun getPosition(): AdAdapter.AdPosition {
        // Unknown or missing tunnel types fall through to the parent's position.
        when (adTunnelInformation?.tunnelType) {
            "PreRoll" -> {
                return AdAdapter.AdPosition.PRE
            }

            "MidRoll" -> {
                return AdAdapter.AdPosition.MID
            }

            "EndRoll" -> {
                return AdAdapter.AdPosition.POST
            }
        }
        return super.getPosition()
    }

    override fun getDuration(): Double? {
        // Player reports milliseconds; example: 15000 becomes 15.0 seconds. Falls back to the
        // parent when no single-ad information is held for the current ad.
        return adInformation?.duration?.div(1000) ?: super.getDuration()
    }

    // region OnInformationListener impl

    override fun onInformation(voPlayer: VOPlayer?, what: Int, extra: Int, data: Any?): Boolean {
        // The first matching branch wins. The two error branches test only extra, so they match
        // whatever value what holds.
        when {
            // Ad break begins
            11000 == what && 11015 == extra -> {
                if (data is AdTunnelInformation) {
                    adTunnelInformation = data
                }
                fireAdBreakStart()
            }

            // Single ad begins
            11000 == what && 11016 == extra -> {
                if (data is AdTunnelInformation) {
                    adInformation = data
                }
                fireStart()
            }

            8000 == what && 8003 == extra -> {
                // Treated as the ad's join.
                fireJoin()
            }

            // Single ad ends
            11000 == what && 11017 == extra -> {
                fireStop()
            }

            // Ad break ends
            11000 == what && 11018 == extra -> {
                fireAdBreakStop()
                // Cleared after fireAdBreakStop so that the stop can still read the position and
                // the ad count.
                adTunnelInformation = null
            }

            ERROR_CODE_FAILED_TO_PARSE_VMAP == extra -> {
                // The metadata is a JSON string holding what, extra and, when present, the text of
                // data.
                val errorCodeMetaData = JSONObject()
                errorCodeMetaData.put("error.what", what)
                errorCodeMetaData.put("error.extra", extra)
                if (data != null) {
                    errorCodeMetaData.put("error.data", data.toString())
                }
                fireFatalError(
                    ERROR_CODE_FAILED_TO_PARSE_VMAP.toString(),
                    ERROR_MESSAGE_FAILED_TO_PARSE_VMAP,
                    errorCodeMetaData.toString()
                )
            }

            ERROR_CODE_FAILED_TO_PARSE_VAST == extra -> {
                val errorCodeMetaData = JSONObject()
                errorCodeMetaData.put("error.what", what)
                errorCodeMetaData.put("error.extra", extra)
                if (data != null) {
                    errorCodeMetaData.put("error.data", data.toString())
                }
                fireFatalError(
                    ERROR_CODE_FAILED_TO_PARSE_VAST.toString(),
                    ERROR_MESSAGE_FAILED_TO_PARSE_VAST,
                    errorCodeMetaData.toString()
                )
            }
        }
        // Always returns false, whichever branch ran.
        return false
    }
    // endregion

    // region BaseAdapter impl
    override fun getPlayerName(): String {
        return "Viaccess-Orca"
    }

    override fun getPlayerVersion(): String? {
        // Yields the player name, plus a hyphen and the SDK version when one was read in init.
        var playerVersion = getPlayerName()
        if (viaccessorcaSDKversion != null) {
            playerVersion += "-$viaccessorcaSDKversion"
        }
        return playerVersion
    }

    override fun getAdapterVersion(): String {
        return "7.3.8"
    }

    override fun getPlayhead(): Double? {
        val player = player
        // Converts milliseconds to seconds, so 4500 becomes 4.5. During a stop, or without a
        // player, the last value is returned, which is 0.0 after a reset.
        if (!firingStop && player != null) {
            lastPlayhead = player.currentPosition / 1000.0
        }
        return lastPlayhead
    }
    // endregion

    // region AdAdapter impl
    override fun fireStart(params: Map<String, String>?) {
        // The timer is armed before the parent start, so quartiles are tracked from the ad's first
        // tick.
        initQuartileTimer()
        super.fireStart(params)
    }

    override fun fireStop(params: Map<String, String>?) {
        firingStop = true
        super.fireStop(params)
        // Runs after the parent stop so the stop still sees the ad's values. The break's
        // adTunnelInformation is kept for the break's next ad.
        resetValues()
    }

    // endregion

    private fun resetValues() {
        // Restores the state that init set up, ready for the next ad in the break.
        lastPlayhead = 0.0
        firingStop = false
        adInformation = null
        quartilesTimer?.destroy()
        quartilesTimer = null
        nextQuartileToFire = 1
    }

    companion object {
        private const val ERROR_CODE_FAILED_TO_PARSE_VMAP = 11012
        private const val ERROR_MESSAGE_FAILED_TO_PARSE_VMAP = "MEDIA_ERROR_FAILED_TO_PARSE_VMAP"
        private const val ERROR_CODE_FAILED_TO_PARSE_VAST = 11019
        private const val ERROR_MESSAGE_FAILED_TO_PARSE_VAST = "MEDIA_ERROR_FAILED_TO_PARSE_VAST"
    }
}
