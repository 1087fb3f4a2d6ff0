// Stand-in for the analytics library's PlayerInfo: the values that a player info may report, each
// null unless overridden.
package com.npaw.analytics.video.player

interface PlayerInfo {
    val cdnTraffic: Long? get() = null
    val p2PTraffic: Long? get() = null
    val uploadTraffic: Long? get() = null
    val householdId: String? get() = null
    val latency: Double? get() = null
    val audioCodec: String? get() = null
    val videoCodec: String? get() = null
    val bitrate: Long? get() = null
    val throughput: Long? get() = null
    val framesPerSecond: Double? get() = null
    val packetLoss: Int? get() = null
    val packetSent: Int? get() = null
    val droppedFrames: Int? get() = null
    val totalBytes: Long? get() = null
    val playhead: Double? get() = null
    val duration: Double? get() = null
    val playerName: String? get() = null
    val playerVersion: String? get() = null
    val urlToParse: String? get() = null
    val resource: String? get() = null
    val rendition: String? get() = null
    val playRate: Double? get() = null
    val isLive: Boolean? get() = null
    val adResource: String? get() = null
    val metrics: Map<*, *>? get() = null
    val program: String? get() = null
    val adapterEntities: Map<String, String?>? get() = null

    fun resetPlayhead() {}
}
