package com.calravel.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

/**
 * The stream servers: /stream/live, live radio that never ends (silent 128 kbit/s MP3 frames sent
 * at their own pace, with ICY metadata when asked), which also answers the stations' /streams/...;
 * the stations' /streams/....m3u8, a live HLS playlist sliding over /hls/<n>.mp3, 3 s segments of those frames;
 * /stream/fail, a stream that is always down; /stream/drop, a stream whose connection breaks after 50 frames;
 * /audio/<n>s.wav, n seconds of a tone as PCM in WAV, which also answers the on-demand segments' /od/...
 * (5 s) and the audio preroll /ads/preroll.mp3 (1 s); /playlists/<name>, the .m3u and .pls files in
 * data/playlists. [requests] counts the requests by path.
 */
object Streams {
    val requests = ConcurrentHashMap<String, AtomicInteger>()

    /** Audio bytes between two ICY metadata blocks. */
    const val META_INT = 4000
    /** The StreamTitle is "Song n", n going up every this many audio bytes (two seconds). */
    const val BYTES_PER_SONG = 32000

    /* MPEG-1 Layer III, 128 kbit/s, 48 kHz, mono: 384 bytes a frame, 24 ms of sound */
    val MP3_FRAME = ByteArray(384).also { byteArrayOf(-1, -5, -108, -60).copyInto(it) }
    private const val FRAMES_PER_CHUNK = 5

    fun count(exchange: HttpExchange) = requests.getOrPut(exchange.requestURI.path) { AtomicInteger() }.incrementAndGet()

    fun live(exchange: HttpExchange) {
        val icy = exchange.requestHeaders.getFirst("icy-metadata") == "1"
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        if (icy) exchange.responseHeaders.add("icy-metaint", META_INT.toString())
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        var sent = 0L
        var title = ""
        try {
            while (true) {
                repeat(FRAMES_PER_CHUNK) {
                    for (b in MP3_FRAME) {
                        out.write(b.toInt())
                        if (icy && ++sent % META_INT == 0L) {
                            val now = "StreamTitle='Song ${sent / BYTES_PER_SONG}';"
                            val block = if (now == title) ByteArray(0) else now.toByteArray().copyOf((now.length + 15) / 16 * 16)
                            title = now
                            out.write(block.size / 16)
                            out.write(block)
                        }
                    }
                }
                out.flush()
                Thread.sleep(24L * FRAMES_PER_CHUNK)
            }
        } catch (e: IOException) {
            // the player hung up
        }
    }

    /** A live HLS playlist: the last three 3 s segments by the clock, with no end. */
    fun hls(exchange: HttpExchange) {
        val first = System.currentTimeMillis() / 3000 - 3
        exchange.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
        StubServer.send(exchange, 200, ("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
            (first until first + 3).joinToString("") { "#EXTINF:3.0,\n/hls/$it.mp3\n" }).toByteArray())
    }

    /** A WAV file of [seconds] of a 440 Hz tone, 8 kHz 16-bit mono. */
    fun wav(seconds: Int): ByteArray {
        val rate = 8000
        val data = rate * 2 * seconds
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        for (i in 0 until rate * seconds) b.putShort((sin(i * 2 * Math.PI * 440 / rate) * 8000).toInt().toShort())
        return b.array()
    }
}

/** Adds the stream routes of [Streams] to this server. */
fun StubServer.addStreams(): StubServer = apply {
    route("/stream/live") { Streams.count(it); Streams.live(it) }
    route("/streams/") { Streams.count(it); if (it.requestURI.path.endsWith(".m3u8")) Streams.hls(it) else Streams.live(it) }
    // Every segment is the same 125 frames (125 × 24 ms = 3 s), whatever its number.
    route("/hls/") { Streams.count(it); StubServer.send(it, 200, ByteArray(125 * 384) { i -> Streams.MP3_FRAME[i % 384] }) }
    route("/stream/fail") { Streams.count(it); StubServer.send(it, 503, "stream down".toByteArray()) }
    route("/stream/drop") {
        Streams.count(it)
        // Declares 1 GiB but sends 50 × 384 = 19,200 bytes, so the client sees the connection
        // close early.
        it.sendResponseHeaders(200, 1L shl 30)
        repeat(50) { _ -> it.responseBody.write(Streams.MP3_FRAME) }
    }
    fun wav(exchange: HttpExchange, seconds: Int) {
        Streams.count(exchange)
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        StubServer.send(exchange, 200, Streams.wav(seconds))
    }
    route("/audio/") { wav(it, it.requestURI.path.removePrefix("/audio/").removeSuffix("s.wav").toInt()) }
    route("/od/") { wav(it, 5) }
    route("/ads/preroll.mp3") { wav(it, 1) }
    route("/playlists/") {
        Streams.count(it)
        val name = it.requestURI.path.removePrefix("/")
        it.responseHeaders.add("Content-Type", if (name.endsWith(".pls")) "audio/x-scpls" else "audio/x-mpegurl")
        StubServer.send(it, 200, File(StubServer.DATA, name).readText().replace("{{base}}", baseUrl).toByteArray())
    }
}
