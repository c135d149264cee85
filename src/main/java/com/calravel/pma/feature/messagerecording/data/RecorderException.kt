package com.calravel.pma.feature.messagerecording.data

/** An error that MediaRecorder reported while recording: its `what` and `extra` codes. */
class RecorderException(val what: Int, val extra: Int) : Exception("MediaRecorder error $what ($extra)")
