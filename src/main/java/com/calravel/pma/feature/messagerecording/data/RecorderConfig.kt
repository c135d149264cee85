package com.calravel.pma.feature.messagerecording.data

/** How [Recorder] records: MediaRecorder's output format and audio encoder, sampling rate (Hz) and bit rate (bit/s). */
data class RecorderConfig(val outputFormat: Int, val audioEncoder: Int, val sampleRate: Int, val bitRate: Int)
