package com.calravel.pma.feature.triton.entity

/**
 * One cue of a Triton stream's sideband metadata channel.
 */
class SidebandMetadata
