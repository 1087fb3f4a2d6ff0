// Stand-in for the analytics library's log holder: the analytics logger as an extension of Log.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val analyticsLog = SharedLog("com.npaw.analytics")

    val SharedLog.Companion.analytics: SharedLog
        get() = analyticsLog
}
