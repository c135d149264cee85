package com.calravel.pma.feature.triton.data

import com.calravel.pma.feature.triton.entity.SidebandMetadata
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Underwriting
import com.calravel.rbm.data.VisualAd
import java.util.Optional

object TritonHelper {

    /**
     * A Triton sideband ad as a visual-only preroll underwriting: one full visual ad that shows
     * the ad's HTML page; empty when the page is blank.
     */
    @JvmStatic
    fun createUnderwriting(
        @Suppress("UNUSED_PARAMETER") sbm: SidebandMetadata,
        html: String,
        @Suppress("UNUSED_PARAMETER") station: Station?,
    ): Optional<Underwriting> {
        // A blank page gives no underwriting at all rather than an ad with nothing to show.
        if (html.isBlank()) return Optional.empty()
        val result = Underwriting()
        val ad = VisualAd()
        ad.style = VisualAd.STYLE_FULL_MEDIUM
        ad.rawHtml = html
        // The ad points back to its underwriting, so code holding only the ad can still reach the
        // campaign name.
        ad.underwriting = result
        result.setVisualAds(listOf(ad))
        return Optional.of(result)
    }
}
