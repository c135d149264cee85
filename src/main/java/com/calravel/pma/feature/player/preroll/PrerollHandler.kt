package com.calravel.pma.feature.player.preroll

import android.content.Intent
import com.calravel.App
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Underwriting

/**
 * Shows a station's preroll underwriting: its visual part (a full visual ad or the ad's page) in
 * PrerollActivity, or, for a video preroll, the surface the ad video plays on.
 */
class PrerollHandler {

    fun showPreroll(station: Station?, underwriting: Underwriting) {
        // A station whose underwriting has no visual ad opens no screen.
        if (!underwriting.hasAnyVisualAd()) return
        // With no app context, nothing is started and nothing is thrown.
        val app = App.ctx() ?: return
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        app.startActivity(PrerollActivity.intent(app, station, underwriting).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        @JvmStatic
        fun sendImpressionEvent(underwriting: Underwriting, station: Station?) {
            // Expects the app context to be set: a null one throws here.
            App.ctx()!!.metrics().analytics().underwritingImpression(opParams(underwriting, station))
        }

        /** The analytics parameters of a live preroll, named after its campaign and shown visual. */
        internal fun opParams(underwriting: Underwriting, station: Station?): UnderwritingOpParams {
            val visual = if (underwriting.hasAnyVisualAd()) PrerollActivity.selectProperVisual(underwriting) else null
            // An audio preroll wins over a video one when both are present. Anything else counts
            // as a visual preroll.
            val position = when {
                underwriting.hasAudioPreroll() -> "Audio_Pre"
                underwriting.hasVideoPreroll() -> "Video_Pre"
                else -> "Visual_Pre"
            }
            // The size reads e.g. "320x480". Size and style are both null when there is no visual
            // ad.
            return UnderwritingOpParams(
                station?.id?.toString(),
                station?.name,
                underwriting.campaignName,
                underwriting.campaignName,
                position,
                visual?.let { "${it.width}x${it.height}" },
                "Live",
                visual?.style,
                underwriting.underwritingId.toString())
        }
    }
}
