package com.calravel.commons.android

/**
 * Logging front for code that also runs off Android; messages go to [logger], and nowhere while
 * it is unset.
 */
object Log {

    interface Logger {
        fun d(tag: String, msg: String)
        fun i(tag: String, msg: String, tr: Throwable)
    }

    /**
     * While this is null, every message is dropped without error.
     */
    var logger: Logger? = null

    @JvmStatic
    fun d(tag: String, msg: String) {
        logger?.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String, tr: Throwable) {
        logger?.i(tag, msg, tr)
    }
}
