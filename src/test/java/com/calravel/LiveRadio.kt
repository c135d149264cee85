package com.calravel

import android.media.MediaFormat
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Stream
import com.calravel.stubs.StubServer
import com.calravel.stubs.addStreams
import org.junit.rules.ExternalResource
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Live radio for the tests: a station on one of the stub's streams, and an MP3 decoder for Robolectric. */
object LiveRadio {

    /** A station whose one stream is [url], with no ads and no now-playing feed. */
    fun station(url: String) = Station().apply {
        id = 900
        name = "Test Radio"
        // NONE means no now-playing feed is polled for this station.
        displayLiveStreamFormat = NpDataFormat.NONE
        streams = listOf(Stream().apply { this.url = url; bitrate = 128 })
    }

    /** Robolectric has no codecs: this MP3 decoder stand-in turns each frame into silence. */
    fun addMp3Decoder() {
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.mp3").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build())
        // 4096-byte input and 4608-byte output buffers. Each call takes the whole frame and writes
        // 2304 zero bytes, which play as silence.
        ShadowMediaCodec.addDecoder("fake.mp3", ShadowMediaCodec.CodecConfig(4096, 4608) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(2304))
        })
    }

    /** A test's stub stream server ([addStreams]), started; after the test the app's player stops, then the server closes. */
    class StreamServer : ExternalResource() {
        /**
         * Started as soon as the rule is made, before the test body runs.
         */
        val server = StubServer().addStreams().start()

        /** Starts the app against the server, with the MP3 decoder. */
        fun startApp() {
            StartFlow.start(server)
            addMp3Decoder()
        }

        override fun after() {
            // The player stops first, so its stream ends before the server goes away.
            App.ctx().player().stop()
            server.close()
        }
    }
}
