/*
 * Holds a session's uuid together with its live stream URL and provisioning response.
 */
package com.calravel.pma.feature.triton.entity

class TritonSession(
    val uuid: String,
    val liveStreamUrl: LiveStreamUrl,
    val provisioningResponse: ProvisioningResponse,
)
