/*
 * Forwards debug and info messages, with their tag and the info throwable, unchanged to the
 * platform log.
 */
package com.calravel.commons.android

/** Sends [Log]'s messages to android.util.Log. */
object AndroidLogger : Log.Logger {

    override fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    override fun i(tag: String, msg: String, tr: Throwable) {
        android.util.Log.i(tag, msg, tr)
    }
}
