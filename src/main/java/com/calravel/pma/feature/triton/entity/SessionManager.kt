package com.calravel.pma.feature.triton.entity

/**
 * A Triton sideband-ad session for a live stream: once created and started, each sideband ad that
 * comes with the stream reaches the listener with its metadata and the ad's HTML page.
 */
interface SessionManager {
    /**
     * Gets each sideband ad's metadata and HTML page; null means nothing listens.
     */
    var sessionListener: ((SidebandMetadata, String) -> Unit)?

    fun startSession()

    fun stopSession()

    fun createSession(url: LiveStreamUrl, provisioningResponse: ProvisioningResponse, bannerFormats: String?): TritonSession

    fun clearSession()
}
