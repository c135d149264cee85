package com.calravel.pma.feature.messagerecording.data

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** Where voice messages are recorded, and the file name extensions of MediaRecorder's output formats. */
object AudioRecordingHelper {

    /** The folder that the app's file provider shares (res/xml/recording_paths.xml). */
    private const val FOLDER = "message_recording"

    /** The file [name] in the recordings folder, which is made when missing. */
    fun file(context: Context, name: String): File = File(context.cacheDir, FOLDER).apply { mkdirs() }.resolve(name)

    /** The extension of a file that MediaRecorder writes in [outputFormat]. */
    fun extensionPartFor(outputFormat: Int): String = when (outputFormat) {
        // Only these formats have an extension; any other one throws, so a format newly used in
        // RecorderConfig needs its own case here.
        MediaRecorder.OutputFormat.THREE_GPP -> "3gp"
        MediaRecorder.OutputFormat.MPEG_4 -> "m4a"
        // Both AMR bands give "amr", so the extension alone doesn't tell narrow from wide band.
        MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.OutputFormat.AMR_WB -> "amr"
        MediaRecorder.OutputFormat.AAC_ADTS -> "aac"
        else -> throw IllegalArgumentException("Unknown output format $outputFormat")
    }
}
