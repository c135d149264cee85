package com.calravel.pma.feature.triton.entity

/**
 * Triton's provisioning answer for a station: the mount and servers a session streams from.
 */
class ProvisioningResponse
