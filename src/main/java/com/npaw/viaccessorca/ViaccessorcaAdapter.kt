/*
 * Connects a VOPlayer to the analytics PlayerAdapter by registering itself for six player callback
 * types and turning them into start, join, pause, resume, seek, buffer, error and stop events.
 * onInformation is the main dispatcher: it decodes numeric what/extra codes, tracks player state
 * changes, counts downloaded bytes and keeps pause state in step with isPlaying. While an ad is
 * running, events go to videoAdapter's ad adapter instead. The multicast state and parameter maps
 * are the same objects handed to ViaccessorcaPlayerInfo, so writes here are visible there.
 * fireStop sends totals and then reset clears per-view state, and buffer begin is held back 50 ms
 * by a timer that buffer end or unregistering cancels.
 */
package com.npaw.viaccessorca

import android.content.Context
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.StringUtil
import com.npaw.core.util.Timer
import com.npaw.shared.extensions.Log
import com.viaccessorca.voplayer.VODownloadedFragment
import com.viaccessorca.voplayer.VOPlayer
import org.json.JSONObject

/**
 * ViaccessorcaAdapter.
 *
 * @param multicastState multicast state for each multicast type, shared with [ViaccessorcaPlayerInfo]
 * @param multicastParamsMapping custom dimension mapping, shared with [ViaccessorcaPlayerInfo]
 */

class ViaccessorcaAdapter private constructor(player: VOPlayer,
                                              context: Context?,
                                              private val multicastState: MutableMap<Int, String>,
                                              private val multicastParamsMapping: MutableMap<Int, Int>
) : PlayerAdapter<VOPlayer>(player,
        ViaccessorcaPlayerInfo(multicastState, multicastParamsMapping)),
    VOPlayer.OnPreparedListener,
    VOPlayer.OnCompletionListener,
    VOPlayer.OnErrorListener,
    VOPlayer.OnInformationListener,
    VOPlayer.OnSeekCompleteListener,
    VOPlayer.OnBufferingUpdateListener
{

    // newState text from the last 8000/8008 state change, or null after reset; when non-null, a
    // later INITIALIZED state or info 11400/11404 first closes the running view with fireStop.
    private var previousPlayerState: String? = null

    // Last known playhead in seconds; getPlayhead keeps returning it while the position reads 0 or
    // an ad is running, and fireStop reports it.
    private var lastPlayhead: Double? = null

    // Stays null when no context is given, and getPlayerVersion then reports the player name
    // alone.
    var viaccessorcaSDKversion: String? = null

    // When false, the initialization signals (INITIALIZED state, info 11400 with 11402 or 11404)
    // skip fireStart; start then comes only from onPrepared or the playing checks.
    var autoStartOnInitState = true

    // Set from info 1500 when extra is 0 and data is a downloaded fragment.
    private var lastFragmentURL: String? = null

    // Non-null while a delayed buffer begin is pending; this keeps repeated buffering updates from
    // stacking timers.
    private var delayerBufferBeginTimer: Timer? = null

    // Bytes downloaded in the current view, keyed by media type name; getTotalBytes sums the
    // values.
    private val downloadedBytesMap = mutableMapOf<String, Long>()

    /**
     * ViaccessorcaAdapter.
     *
     * @param context used to read the VOPlayer SDK version, may be null
     */
    constructor(player: VOPlayer, context: Context?) : this(player, context, mutableMapOf(), mutableMapOf())

    // The fields above are initialized before this block runs, which matters because
    // registerListeners fills downloadedBytesMap.
    init {
        // Seeds the playhead from the base class so fireStop has a value before any position is
        // read.
        lastPlayhead = super.getPlayhead()

        viaccessorcaSDKversion = context?.let { VOPlayer.getSdkVersion(it) }

        autoStartOnInitState = true

        registerListeners()
    }

    // Zeroes all five media types; the keys match the names in downloadingMap in onInformation, so
    // each reported type already has an entry.
    private fun resetDownloadedBytes() {
        downloadedBytesMap.apply {
            clear()
            put("Video", 0)
            put("Audio", 0)
            put("Text", 0)
            put("Data", 0)
            put("Unknown", 0)
        }
    }

    // Base registration runs first; the byte counters are then zeroed and this adapter is attached
    // as each of the six VOPlayer listeners.
    override fun registerListeners() {
        super.registerListeners()

        resetDownloadedBytes()

        player?.setOnPreparedListener(this)
        player?.setOnCompletionListener(this)
        player?.setOnErrorListener(this)
        player?.setOnInformationListener(this)
        player?.setOnBufferingUpdateListener(this)
        player?.setOnSeekCompleteListener(this)
    }

    // Once joined, a duration of 0 means live: duration 0 gives true, 3600000 gives false, and a
    // null player gives false. Before join the base class decides.
    override fun isLive(): Boolean? {
        if (flagsState.isJoined) {
            player?.let {
                return it.duration == 0
            } ?: return false
        }
        return super.isLive()
    }

    // Cancels any pending buffer-begin timer so it cannot fire after the listeners are gone.
    override fun unregisterListeners() {
        super.unregisterListeners()

        clearDelayerBufferBeginTimer()

        player?.removeOnPreparedListener(this)
        player?.removeOnCompletionListener(this)
        player?.removeOnErrorListener(this)
        player?.removeOnInformationListener(this)
        player?.removeOnBufferingUpdateListener(this)
        player?.removeOnSeekCompleteListener(this)
    }

    override fun onPrepared(voPlayer: VOPlayer) {
        Log.analytics.verbose("ViaccessorcaAdapter: Received tracking onPrepared")
        fireStart()
    }

    // Whatever the caller passes, the base fireStart is called with true as its second argument.
    override fun fireStart(params: Map<String, String>?) {
        super.fireStart(params, true)
    }

    // A completed seek is reported as a seek begin here; the matching seek end comes from
    // onBufferingUpdate when it reaches 100 percent.
    override fun onSeekComplete(voPlayer: VOPlayer) {
        Log.analytics.verbose("ViaccessorcaAdapter: Received tracking onSeekComplete")
        fireSeekBegin()
    }

    // A running ad is stopped on the ad adapter before the content view is stopped.
    override fun onCompletion(voPlayer: VOPlayer) {
        Log.analytics.verbose("ViaccessorcaAdapter: Received tracking onCompletion")
        if (isAdStarted()) {
            videoAdapter?.adAdapter?.fireStop()
        }
        fireStop()
    }

    // Builds the JSON params from both codes and picks a name by testing extra and what together,
    // first match wins: extra 4001 with what 3101 gives MEDIA_INFO_NETWORK_DOWN. Returns false to
    // the player.
    override fun onError(voPlayer: VOPlayer, what: Int, extra: Int): Boolean {
        Log.analytics.verbose("ViaccessorcaAdapter: Received tracking onError what: $what extra: $extra")

        val params = JSONObject().apply {
            put("error.what", what)
            put("error.extra", extra)
        }

        // The code always comes from extra, even when the name matched on what: what 4005 with
        // extra 0 gives code "0" and MEDIA_ERROR_NETWORK_HTTP_UNAUTHORIZED.
        val errorCode = extra.toString()
        val errorMessage = when {
            extra == 4001 || what == 4001 -> "MEDIA_INFO_NETWORK_DOWN"
            extra == 4002 || what == 4002 -> "MEDIA_INFO_NETWORK_NO_FILE"
            extra == 4004 || what == 4004 -> "MEDIA_ERROR_NETWORK_BAD_URL"
            extra == 4005 || what == 4005 -> "MEDIA_ERROR_NETWORK_HTTP_UNAUTHORIZED"
            extra == 4006 || what == 4006 -> "MEDIA_ERROR_NETWORK_HTTP_FORBIDDEN"
            extra == 4007 || what == 4007 -> "MEDIA_ERROR_NETWORK_HTTP_REQUEST_TIMEOUT"
            extra == 4008 || what == 4008 -> "MEDIA_ERROR_NETWORK_HTTP_CONFLICT"
            extra == 4009 || what == 4009 -> "MEDIA_ERROR_NETWORK_HTTP_GONE"
            extra == 4010 || what == 4010 -> "MEDIA_ERROR_NETWORK_HTTP_INTERNAL_SERVER_ERROR"
            extra == 4011 || what == 4011 -> "MEDIA_ERROR_NETWORK_HTTP_NOT_IMPLEMENTED"
            extra == 4012 || what == 4012 -> "MEDIA_ERROR_NETWORK_HTTP_BAD_GATEWAY"
            extra == 4013 || what == 4013 -> "MEDIA_ERROR_NETWORK_HTTP_SERVICE_UNAVAILABLE"
            extra == 4014 || what == 4014 -> "MEDIA_ERROR_NETWORK_HTTP_GATEWAY_TIMEOUT"
            extra == 4015 || what == 4015 -> "MEDIA_ERROR_NETWORK_HTTP_VERSION_NOT_SUPPORTED"
            extra == 4016 || what == 4016 -> "MEDIA_ERROR_NETWORK_LOCAL_SERVER_NOT_STARTED"
            extra == 4017 || what == 4017 -> "MEDIA_ERROR_NETWORK_HTTP_TOKEN_EXPIRED"
            extra == 4018 || what == 4018 -> "MEDIA_ERROR_NETWORK_HTTP_TOKEN_INVALID"
            extra == 4019 || what == 4019 -> "MEDIA_ERROR_NETWORK_SSL_ERROR"
            extra == 4020 || what == 4020 -> "MEDIA_ERROR_NETWORK_CONSTRAINT_ERROR"
            extra == 3101 || what == 3101 -> "MEDIA_ERROR_DRM_NOT_SUPPORTED"
            extra == 3102 || what == 3102 -> "MEDIA_ERROR_DRM_FAIL"
            extra == 3103 || what == 3103 -> "MEDIA_ERROR_DRM_BAD_ARGUMENTS"
            extra == 3104 || what == 3104 -> "MEDIA_ERROR_DRM_MISSING_PERMISSION"
            extra == 3105 || what == 3105 -> "MEDIA_ERROR_DRM_NETWORK_COMMUNICATION_FAILURE"
            extra == 3106 || what == 3106 -> "MEDIA_ERROR_DRM_TRUSTED_TIME_NOT_SET"
            extra == 3107 || what == 3107 -> "MEDIA_ERROR_DRM_INIT_PARAMS_NOT_SET"
            extra == 3108 || what == 3108 -> "MEDIA_ERROR_DRM_NOT_AUTHORIZED"
            extra == 3109 || what == 3109 -> "MEDIA_ERROR_DRM_SERVER_NOT_REACHABLE"
            extra == 3110 || what == 3110 -> "MEDIA_ERROR_DRM_NOT_INITIALIZED"
            extra == 3111 || what == 3111 -> "MEDIA_ERROR_DRM_LICENSE_EXPIRED"
            extra == 3112 || what == 3112 -> "MEDIA_ERROR_DRM_LICENSE_NOT_FOUND"
            extra == 3113 || what == 3113 -> "MEDIA_ERROR_DRM_DEVICE_REVOKED"
            extra == 3114 || what == 3114 -> "MEDIA_ERROR_DRM_PROVISIONING_FAILED"
            extra == 3115 || what == 3115 -> "MEDIA_ERROR_DRM_NETWORK_SSL_ERROR"
            extra == 11012 || what == 11012 -> "MEDIA_ERROR_FAILED_TO_PARSE_VMAP"
            extra == 11019 || what == 11019 -> "MEDIA_ERROR_FAILED_TO_PARSE_VAST"
            else -> "UNKNOWN ERROR"
        }

        // Ad related errors are reported through the ad adapter
        when {
            // what 11000, or the VMAP/VAST codes in either argument, go to the ad adapter; with no
            // ad adapter the safe calls mean nothing is reported.
            what == 11000
                    || what == 11012 || extra == 11012
                    || what == 11019 || extra == 11019 ->
                videoAdapter?.adAdapter?.fireFatalError(errorCode, errorMessage, params.toString())
            else -> fireFatalError(errorCode, errorMessage, params.toString())
        }
        return false
    }

    // One call can run several of the blocks below in order: fragment URL, multicast state,
    // initialization, state change, byte counting, then pause/resume syncing and start/join
    // checks.
    override fun onInformation(voPlayer: VOPlayer?, what: Int, extra: Int, data: Any?): Boolean {
        Log.analytics.verbose("ViaccessorcaAdapter: Received tracking onInformation what: $what extra: $extra " +
                "data: $data")

        if (1500 == what && data is VODownloadedFragment) {
            if (extra == 0) {
                lastFragmentURL = data.url
            }
        }
        // Info 25000 carries the multicast type in extra and its state in data; values other than
        // -1 to 2 leave the state unchanged.
        if (25000 == what && data is Int) {
            when (data) {
                -1 -> updateMulticastState(extra, "SMARTLIB_MULTICAST_UNKNOWN")
                0 -> updateMulticastState(extra, "SMARTLIB_MULTICAST_INACTIVE")
                1 -> updateMulticastState(extra, "SMARTLIB_MULTICAST_INACTIVE_WAS_ACTIVE")
                2 -> updateMulticastState(extra, "SMARTLIB_MULTICAST_ACTIVE")
            }
        }

        // Info 11400/11404 is handled like the INITIALIZED state: close an earlier view when the
        // video adapter is initialized and a state was already seen, then start again if
        // autoStartOnInitState is set.
        if (11400 == what && 11404 == extra) {
            val isVideoAdapterInitialized = videoAdapter?.flagsState?.isInitialized ?: false
            if (isVideoAdapterInitialized && previousPlayerState != null) {
                fireStop()
            }
            if (autoStartOnInitState) {
                fireStart()
            }
        }

        // Info 11400/11402 only starts a view; it never stops one.
        if (11400 == what && 11402 == extra) {
            if (autoStartOnInitState) {
                fireStart()
            }
        }

        // Player state change
        if (8000 == what && 8008 == extra && data is VOPlayer.StateInfo) {
            Log.analytics.verbose("ViaccessorcaAdapter: Changing VOPlayer.PlayerState oldState: ${data.oldState} newState: ${data.newState}")
            when (data.newState) {
                VOPlayer.PlayerState.INITIALIZED -> {
                    val isVideoAdapterInitialized = videoAdapter?.flagsState?.isInitialized ?: false
                    if (isVideoAdapterInitialized && previousPlayerState != null) {
                        fireStop()
                    }
                    if (autoStartOnInitState) {
                        fireStart()
                    }
                }
                // Playing starts the view if needed, but join fires here only on a PAUSED to
                // PLAYING change; other joins come from info 8000/8003 below.
                VOPlayer.PlayerState.PLAYING -> {
                    if (!flagsState.isStarted) {
                        fireStart()
                    }
                    if (!flagsState.isJoined && data.oldState == VOPlayer.PlayerState.PAUSED) {
                        fireJoin()
                    }
                }
                else -> {}
            }
            // Recorded after the branches above, so the INITIALIZED check sees the state from the
            // previous change.
            previousPlayerState = data.newState.toString()
        }

        // Maps the media type in extra of info 1100 to the keys used by downloadedBytesMap.
        val downloadingMap = mapOf(
            0 to "Video",
            1 to "Audio",
            2 to "Text",
            3 to "Data",
            -1 to "Unknown"
        )

        // A fragment has been downloaded, extra holds its media type
        if (1100 == what) {
            // Example: extra 1 with a fragment of downloadSize 5000 adds 5000 to Audio; an extra
            // with no entry, such as 7, is counted under Unknown.
            player?.getDownloadedFragment(extra)?.let { voDownloadedFragment ->
                val mediaType = downloadingMap[extra] ?: "Unknown"
                Log.analytics.verbose("Downloaded ${mediaType}_${voDownloadedFragment.bitrate} " +
                        "(${voDownloadedFragment.fragmentDuration} ms) fragment: ${voDownloadedFragment.url}. " +
                        "Downloaded ${voDownloadedFragment.downloadSize} bytes during " +
                        "${voDownloadedFragment.downloadDuration} ms")
                downloadedBytesMap[mediaType] = (downloadedBytesMap[mediaType] ?: 0) + voDownloadedFragment.downloadSize
            }
        }

        // On every info event, pause state follows isPlaying: the content adapter after join with
        // no ad running, the ad adapter while an ad is running. The ad pause check needs non-null
        // ad flags, since null is neither true nor false.
        player?.let {
            if (flags.isJoined.get() && !isAdStarted()) {
                if (it.isPlaying) {
                    if (flagsState.isPaused) {
                        fireResume()
                    }
                } else {
                    if (!flagsState.isPaused) {
                        firePause()
                    }
                }
            } else if (isAdStarted()) {
                if (it.isPlaying) {
                    if (videoAdapter?.adAdapter?.flagsState?.isPaused == true) {
                        videoAdapter?.adAdapter?.fireResume()
                    }
                } else {
                    if (videoAdapter?.adAdapter?.flagsState?.isPaused == false) {
                        videoAdapter?.adAdapter?.firePause()
                    }
                }
            }

            // While playing, a missing start is fired, and info 8000/8003 fires join if not yet
            // joined.
            if (it.isPlaying) {
                if (!flagsState.isStarted) {
                    fireStart()
                }

                if (8000 == what &&
                    8003 == extra &&
                    !flagsState.isJoined) {
                    fireJoin()
                }
            }
        }
        return false
    }

    // Converts milliseconds to seconds, 12500 becoming 12.5; a position of 0, or a running ad,
    // leaves the last value in place.
    override fun getPlayhead(): Double? {
        if (player?.currentPosition != null && player?.currentPosition != 0 && !isAdStarted()) {
            lastPlayhead = player?.currentPosition?.toDouble()?.div(1000.0)
        }
        return lastPlayhead
    }

    // Player duration in seconds is used only when the ad break flag is exactly false; a null
    // videoAdapter or flag falls through to the base class.
    override fun getDuration(): Double? {
        player?.let { voPlayer ->
            if (videoAdapter?.flagsState?.isAdBreakStarted == false) {
                return voPlayer.duration.toDouble() / 1000
            }
        }
        return super.getDuration()
    }

    // An unknown bitrate is passed as 0.0, and the base rendition is used when StringUtil returns
    // null or there is no player.
    override fun getRendition(): String? {
        val bitrate = bitrate?.toDouble() ?: 0.0
        player?.let { voPlayer ->
            return StringUtil.rendition(voPlayer.videoWidth, voPlayer.videoHeight, bitrate) ?: super.getRendition()
        }
        return super.getRendition()
    }


    /**
     * The player may throw an IllegalStateException when reading the bitrate,
     * in which case null is returned.
     */
    override fun getBitrate(): Long? {
        return try {
            player?.httpStreamingAlternateBitrate
        } catch (illegalStateException: IllegalStateException) {
            Log.analytics.error("VOPlayer is throwing an IllegalStateException when trying to access player.httpStreamingAlternateBitrate")
            null
        }
    }

    override fun getResource(): String? {
        return player?.streamURL
    }

    override fun getPlayerName(): String? {
        return "Viaccess-Orca"
    }

    // Appends "-" and the SDK version to the player name when one was read at init; otherwise the
    // name alone is returned.
    override fun getPlayerVersion(): String? {
        var playerVersion: String? = playerName

        if (viaccessorcaSDKversion != null) {
            playerVersion += "-$viaccessorcaSDKversion"
        }
        return playerVersion
    }

    override fun getAdapterVersion(): String {
        return "7.3.8"
    }

    // Throughput is read from the player's current HTTP streaming bitrate.
    override fun getThroughput(): Long? {
        return player?.httpStreamingCurrentBitrate
    }

    // Any update while not seeking schedules a delayed buffer begin. At 100 percent, fireBufferEnd
    // cancels that timer at once, so no begin is reported for that update.
    override fun onBufferingUpdate(voPlayer: VOPlayer, percent: Int) {
        if (!flagsState.isSeeking) {
            fireBufferBeginDelayed()
        }
        if (percent == 100) {
            fireBufferEnd()
            fireSeekEnd()
        }
    }

    // Only one timer can be pending; after 50 ms it clears itself and fires buffer begin.
    private fun fireBufferBeginDelayed() {
        if (delayerBufferBeginTimer == null) {
            delayerBufferBeginTimer = Timer(object: Timer.TimerEventListener {
                override fun onTimerEvent(delta: Long) {
                    // The timer is cleared before firing so the next buffering update can schedule
                    // a new one.
                    clearDelayerBufferBeginTimer()
                    fireBufferBegin()
                }
            }, 50)
            delayerBufferBeginTimer?.start()
        }
    }

    private fun clearDelayerBufferBeginTimer() {
        delayerBufferBeginTimer?.destroy()
        delayerBufferBeginTimer = null
    }

    override fun fireBufferBegin(convertFromSeek: Boolean?, params: Map<String, String>?) {
        Log.analytics.verbose("[${adapterId} - ViaccessOrca] fireBufferBegin: " +
                "isAdBreakStarted - ${videoAdapter?.flagsState?.isAdBreakStarted}, " +
                "convertFromSeek - $convertFromSeek")
        // Routed to content unless the ad break flag is exactly true.
        if (videoAdapter?.flagsState?.isAdBreakStarted != true) {
            super.fireBufferBegin(convertFromSeek, params)
        } else {
            videoAdapter?.adAdapter?.fireBufferBegin(convertFromSeek, params)
        }
    }

    override fun fireBufferEnd(params: Map<String, String>?) {
        Log.analytics.verbose("[${adapterId} - ViaccessOrca] fireBufferEnd: " +
                "isAdBreakStarted - ${videoAdapter?.flagsState?.isAdBreakStarted}")
        // Cancels a pending delayed begin so it cannot fire after this end.
        clearDelayerBufferBeginTimer()
        // The ad adapter gets the end only during an ad break while content is not buffering;
        // otherwise the content adapter does.
        if (videoAdapter?.flagsState?.isAdBreakStarted == true && !flagsState.isBuffering) {
            videoAdapter?.adAdapter?.fireBufferEnd(params)
        } else {
            super.fireBufferEnd(params)
        }
    }

    override fun fireStop(params: MutableMap<String, String>?) {
        // A non-null caller map is the one written to, so the caller sees the added keys.
        val extraParams = params ?: mutableMapOf()
        totalBytes?.let {
            extraParams["totalBytes"] = it.toString()
        }
        // Uses the cached playhead rather than a fresh read, so a position of 0 at stop still
        // reports the last known value.
        extraParams["playhead"] = lastPlayhead.toString()
        bitrate?.let {
            extraParams["bitrate"] = it.toString()
        }
        super.fireStop(extraParams)
        // Reset runs after the base stop so the totals are sent before they are cleared.
        reset()
    }

    private fun getTotalDownloadedBytes() = downloadedBytesMap.values.sum()

    override fun getTotalBytes(): Long? {
        return getTotalDownloadedBytes()
    }

    // Clears per-view state; clearing multicastState also empties the map ViaccessorcaPlayerInfo
    // holds.
    private fun reset() {
        lastPlayhead = super.getPlayhead()
        resetDownloadedBytes()
        previousPlayerState = null
        multicastState.clear()
    }

    // True only when an ad adapter exists and reports itself started.
    private fun isAdStarted(): Boolean {
        return videoAdapter?.adAdapter?.flagsState?.isStarted == true
    }

    /**
     * Maps the given custom dimension to the multicast video ABR so that it is reported there.
     *
     * @param customDimensionNumber the custom dimension where the multicast video ABR is reported
     */
    fun reportMulticastVideoABR(customDimensionNumber: Int) {
        // The mapping object is the one given to ViaccessorcaPlayerInfo, so this takes effect
        // there without further calls.
        multicastParamsMapping[customDimensionNumber] = 25003
    }

    /**
     * Updates the state of the given multicast type, shared with [ViaccessorcaPlayerInfo].
     */
    private fun updateMulticastState(multicastType: Int, newState: String) {
        multicastState[multicastType] = newState
    }
}
