// Stand-in for the analytics library's logger: verbose and error go to java.util.logging.
package com.npaw.shared.extensions

import java.util.logging.Logger

class Log(name: String) {
    private val logger = Logger.getLogger(name)

    fun verbose(message: String) = logger.fine(message)

    fun error(message: String) = logger.severe(message)

    companion object
}
