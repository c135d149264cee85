/*
 * Holds one stream entry mapped from XML by Simple XML. The root is non-strict and every element
 * is optional, so unknown elements are skipped and absent ones keep their defaults. The codec
 * element is converted through CodecConverter.
 */
package com.calravel.rbm.data

import com.calravel.rbm.impl.CodecConverter
import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.convert.Convert

@Root(strict = false)
class Stream : Serializable {

    @field:Element(name = "audio-engine", required = false)
    var audioEngine: String? = null

    @field:Element(name = "default-stream", required = false)
    var isDefaultStream = false

    @field:Element(name = "bitrate", required = false)
    var bitrate: Int? = null

    @field:Element(name = "codec", required = false)
    @field:Convert(CodecConverter::class)
    var codec: Codec? = null

    @field:Element(name = "id", required = false)
    var id: Int? = null

    @field:Element(name = "url", required = false)
    var url: String? = null

    /**
     * Exact, case-sensitive comparison with AUDIO_ENGINE_SGREWIND; a null engine gives false.
     */
    val isAudioEngineSgRewind: Boolean
        get() = AUDIO_ENGINE_SGREWIND == audioEngine

    companion object {
        private const val serialVersionUID = 2577941928307986321L

        const val AUDIO_ENGINE_SGREWIND = "SGRewind"
    }
}
