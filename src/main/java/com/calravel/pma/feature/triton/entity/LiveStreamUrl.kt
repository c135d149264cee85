package com.calravel.pma.feature.triton.entity

/**
 * A Triton live stream's url, as given for a session.
 */
class LiveStreamUrl
