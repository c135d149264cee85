package com.calravel.pma.feature.pbs.mm.presenters

import android.util.Log

object Util {

    private const val TAG = "PbsAds"

    /** Records, in the log, that a PBS video ad started. */
    @JvmStatic
    fun recordAdsStart() {
        // It only logs; nothing else is recorded.
        Log.i(TAG, "PBS video ad started")
    }
}
