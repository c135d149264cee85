package com.calravel.pma.feature.player.presenter

/** Seek bar times: whole seconds as "m:ss", or "h:mm:ss" from an hour on, with a minus before a negative time. */
object ChainFormatter {
    fun format(seconds: Int): String {
        // Widened to Long so that Int.MIN_VALUE still has a positive absolute value.
        val abs = Math.abs(seconds.toLong())
        val sign = if (seconds < 0) "-" else ""
        val h = abs / 3600
        val m = abs / 60 % 60
        val s = abs % 60
        // E.g. 65 gives "1:05" and -3725 gives "-1:02:05".
        return if (h > 0) "%s%d:%02d:%02d".format(sign, h, m, s) else "%s%d:%02d".format(sign, m, s)
    }
}
