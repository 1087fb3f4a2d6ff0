/*
 * Supplies player metrics to the analytics layer through getters and functions tagged with @Param,
 * each naming a report key and a priority. Every override delegates to the PlayerInfo default, so
 * the overrides only attach keys and priorities to inherited values. The twenty param functions
 * resolve multicast states through the two constructor maps. A param slot is first looked up in
 * multicastParamsMapping to get a multicast type. That type's state name is then taken from
 * multicastState and passed on only if it is one of the allowed values.
 */
package com.npaw.viaccessorca

import com.npaw.analytics.video.player.PlayerInfo
import com.npaw.shared.core.params.Param

/**
 * multicastParamsMapping maps a param slot (1 to 20) to a multicast type key; multicastState maps
 * that type key to a state name.
 */
internal class ViaccessorcaPlayerInfo(
    private val multicastState: Map<Int, String>,
    private val multicastParamsMapping: Map<Int, Int>
) : PlayerInfo {

    // Multicast states that are allowed to be reported
    private val multicastReportValues = setOf(
        "SMARTLIB_MULTICAST_INACTIVE",
        "SMARTLIB_MULTICAST_INACTIVE_WAS_ACTIVE",
        "SMARTLIB_MULTICAST_ACTIVE"
    )

    /**
     * Returns null when the slot has no mapping, the type has no state, or the state is not in the
     * allowed set. Example: a mapping of {3→7} with a state of {7→SMARTLIB_MULTICAST_ACTIVE} makes
     * param3 return that name, while param4 returns null.
     */
    private fun getMulticastState(paramId: Int): String? {
        val multicastType = multicastParamsMapping[paramId]
        return if (multicastType != null) {
            val value = multicastState[multicastType]
            if (value != null && multicastReportValues.contains(value)) {
                value
            } else {
                null
            }
        } else {
            null
        }
    }

    // region Get general view parameters

    @get:Param(key = "cdnDownloadedTraffic", priority = 9)
    override val cdnTraffic: Long?
        get() = super.cdnTraffic

    /**
     * The traffic, household and latency values are whatever the PlayerInfo defaults return.
     */
    @get:Param(key = "p2pDownloadedTraffic", priority = 9)
    override val p2PTraffic: Long?
        get() = super.p2PTraffic

    @get:Param(key = "uploadTraffic", priority = 9)
    override val uploadTraffic: Long?
        get() = super.uploadTraffic

    @get:Param(key = "householdId", priority = 9)
    override val householdId: String?
        get() = super.householdId

    @get:Param(key = "latency", priority = 9)
    override val latency: Double?
        get() = super.latency

    // endregion

    // region Get multicast state parameters
    @Param(key = "param1", priority = 9)
    fun param1(): String? = getMulticastState(1)

    /**
     * Each param function reads only its own slot, so mapping entries with keys outside 1 to 20
     * are never consulted.
     */
    @Param(key = "param2", priority = 9)
    fun param2(): String? = getMulticastState(2)

    @Param(key = "param3", priority = 9)
    fun param3(): String? = getMulticastState(3)

    @Param(key = "param4", priority = 9)
    fun param4(): String? = getMulticastState(4)

    @Param(key = "param5", priority = 9)
    fun param5(): String? = getMulticastState(5)

    @Param(key = "param6", priority = 9)
    fun param6(): String? = getMulticastState(6)

    @Param(key = "param7", priority = 9)
    fun param7(): String? = getMulticastState(7)

    @Param(key = "param8", priority = 9)
    fun param8(): String? = getMulticastState(8)

    @Param(key = "param9", priority = 9)
    fun param9(): String? = getMulticastState(9)

    @Param(key = "param10", priority = 9)
    fun param10(): String? = getMulticastState(10)

    @Param(key = "param11", priority = 9)
    fun param11(): String? = getMulticastState(11)

    @Param(key = "param12", priority = 9)
    fun param12(): String? = getMulticastState(12)

    @Param(key = "param13", priority = 9)
    fun param13(): String? = getMulticastState(13)

    @Param(key = "param14", priority = 9)
    fun param14(): String? = getMulticastState(14)

    @Param(key = "param15", priority = 9)
    fun param15(): String? = getMulticastState(15)

    @Param(key = "param16", priority = 9)
    fun param16(): String? = getMulticastState(16)

    @Param(key = "param17", priority = 9)
    fun param17(): String? = getMulticastState(17)

    @Param(key = "param18", priority = 9)
    fun param18(): String? = getMulticastState(18)

    @Param(key = "param19", priority = 9)
    fun param19(): String? = getMulticastState(19)

    @Param(key = "param20", priority = 9)
    fun param20(): String? = getMulticastState(20)

    // endregion


    override fun resetPlayhead() {
        // Adds nothing beyond the default reset.
        super.resetPlayhead()
    }

    // region Get monitor parameters

    @get:Param(key = "audioCodec", priority = 9)
    override val audioCodec: String?
        get() = super.audioCodec

    @get:Param(key = "videoCodec", priority = 9)
    override val videoCodec: String?
        get() = super.videoCodec

    @get:Param(key = "bitrate", priority = 9)
    override val bitrate: Long?
        get() = super.bitrate

    /**
     * Throughput is tagged with priority 10, above the other monitor parameters here, which use 9.
     */
    @get:Param(key = "throughput", priority = 10)
    override val throughput: Long?
        get() = super.throughput

    @get:Param(key = "fps", priority = 9)
    override val framesPerSecond: Double?
        get() = super.framesPerSecond

    @get:Param(key = "packetLoss", priority = 9)
    override val packetLoss: Int?
        get() = super.packetLoss

    @get:Param(key = "packetSent", priority = 9)
    override val packetSent: Int?
        get() = super.packetSent

    @get:Param(key = "droppedFrames", priority = 9)
    override val droppedFrames: Int?
        get() = super.droppedFrames

    @get:Param(key = "totalBytes", priority = 9)
    override val totalBytes: Long?
        get() = super.totalBytes

    // endregion

    // region Override in all
    @get:Param(key = "playhead", priority = 9)
    override val playhead: Double?
        get() = super.playhead

    /**
     * Duration is reported under the key mediaDuration rather than under its property name.
     */
    @get:Param(key = "mediaDuration", priority = 9)
    override val duration: Double?
        get() = super.duration

    /**
     * The player name carries priority 10, like the play rate.
     */
    @get:Param(key = "player", priority = 10)
    override val playerName: String?
        get() = super.playerName

    @get:Param(key = "playerVersion", priority = 9)
    override val playerVersion: String?
        get() = super.playerVersion

    /**
     * The resource-related keys carry lower priorities than the rest: parsedResource has 8 and
     * adResource has 7.
     */
    @get:Param(key = "parsedResource", priority = 8)
    override val urlToParse: String?
        get() = super.urlToParse

    @get:Param(key = "resource", priority = 9)
    override val resource: String?
        get() = super.resource

    @get:Param(key = "rendition", priority = 9)
    override val rendition: String?
        get() = super.rendition

    @get:Param(key = "playrate", priority = 10)
    override val playRate: Double?
        get() = super.playRate

    @get:Param(key = "live", priority = 9)
    override val isLive: Boolean?
        get() = super.isLive

    @get:Param(key = "adResource", priority = 7)
    override val adResource: String?
        get() = super.adResource

    @get:Param(key = "metrics", priority = 9)
    override val metrics: Map<*, *>?
        get() = super.metrics

    @get:Param(key = "program", priority = 9)
    override val program: String?
        get() = super.program

    override val adapterEntities: Map<String, String?>?
        get() = super.adapterEntities
}
