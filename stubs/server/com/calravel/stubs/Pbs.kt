package com.calravel.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.ByteBuffer
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * The PBS servers: Media Manager (/api/v1/..., answered from data/pbs/mm: a path's file is
 * `<path>.json`, page n of it `<path>-p<n>.json`; /api/v1/assets/ filters data/pbs/mm/assets.json
 * by the query's ids (of the parent, or of the show for show-id) and type), and the mVault membership service
 * (/api/{station}/memberships/filter/active?email=), which knows no member until a test registers
 * one in [members]. The TV Schedules Service (/tvss/{call sign}/day/{yyyyMMdd}/) answers any day with
 * data/pbs/tvss/{call sign}.json. /video/<n>s.mp4 is an MP4 made at run time: n seconds of a tone as its one
 * (PCM) track.
 */
object Pbs {
    /** The e-mails that mVault answers with an active membership. */
    val members: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun membership(email: String?): String {
        if (email == null || email.lowercase() !in members.map { it.lowercase() }) return """{"objects": []}"""
        val now = ZonedDateTime.now()
        // Every e-mail in members gets one fixed membership: status On, begun a year ago, grace
        // and expiry a year from now.
        return """{"objects": [{"status": "On", "start_date": "${now.minusYears(1)}",
            "grace_period": "${now.plusYears(1)}", "expire_date": "${now.plusYears(1)}"}]}"""
    }

    /** The assets of data/pbs/mm/assets.json whose parent is one of the query's ids and whose type is asked for. */
    fun assets(query: List<Pair<String, String>>): String {
        val all = JsonParser.parseString(File(StubServer.DATA, "pbs/mm/assets.json").readText()).asJsonArray
        val parents = query.filter { it.first.endsWith("-id") }.map { it.second }.toSet()
        fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString
        val type = query.firstOrNull { it.first == "type" }?.second
        val data = JsonArray()
        all.map { it.asJsonObject }.filter { a ->
            val attrs = a["attributes"].asJsonObject
            val parent = attrs["parent_tree"].asJsonObject
            (parent.str("id") in parents || parent.str("show") in parents) && (type == null || attrs.str("object_type") == type)
        }.forEach(data::add)
        return JsonObject().apply { add("data", data) }.toString()
    }

    /** An MP4 of [seconds] of a 440 Hz tone: one track of 8 kHz 16-bit mono PCM ('sowt'), all in one chunk. */
    fun mp4(seconds: Int): ByteArray {
        val pcm = Streams.wav(seconds).copyOfRange(44, 44 + 16000 * seconds)
        val samples = pcm.size / 2
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        }
        fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
        fun moov(offset: Int) = box("moov",
            box("mvhd", ints(0, 0, 0, 8000, samples, 0x10000), byteArrayOf(1, 0), ByteArray(10), matrix, ByteArray(24), ints(2)),
            box("trak",
                box("tkhd", ints(7, 0, 0, 1, 0, samples), ByteArray(8), ints(0, 0x01000000), matrix, ints(0, 0)),
                box("mdia",
                    box("mdhd", ints(0, 0, 0, 8000, samples, 0x55c40000)),
                    box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(13)),
                    box("minf",
                        box("smhd", ints(0, 0)),
                        box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                        box("stbl",
                            box("stsd", ints(0, 1), box("sowt", ByteArray(6), byteArrayOf(0, 1), ints(0, 0),
                                byteArrayOf(0, 1, 0, 16), ints(0, 8000 shl 16))),
                            box("stts", ints(0, 1, samples, 1)),
                            box("stsc", ints(0, 1, 1, samples, 1)),
                            box("stsz", ints(0, 2, samples)),
                            box("stco", ints(0, 1, offset)))))))
        val head = ftyp.size + moov(0).size
        return ftyp + moov(head + 8) + box("mdat", pcm)
    }
}

/** Adds the routes of [Pbs] to this server. */
fun StubServer.addPbs(): StubServer = apply {
    route("/api/v1/") { ex ->
        val path = ex.requestURI.path.removePrefix("/api/v1/").trimEnd('/')
        val query = StubServer.fields(ex.requestURI.rawQuery ?: "")
        if (path == "assets") {
            ex.responseHeaders.add("Content-Type", "application/json")
            return@route StubServer.send(ex, 200, Pbs.assets(query).replace("{{base}}", baseUrl).toByteArray())
        }
        val page = query.firstOrNull { it.first == "page" }?.second?.takeIf { it != "1" }
        serveFile(ex, "pbs/mm/$path${page?.let { "-p$it" } ?: ""}.json")
    }
    route("/api/") { ex ->
        ex.responseHeaders.add("Content-Type", "application/json")
        StubServer.send(ex, 200, Pbs.membership(StubServer.query(ex)["email"]).toByteArray())
    }
    // The date in the path is ignored, so every day gets the same listings.
    route("/tvss/") { ex -> serveFile(ex, "pbs/tvss/${ex.requestURI.path.split('/')[2]}.json") }
    route("/video/") {
        Streams.count(it)
        val seconds = it.requestURI.path.removePrefix("/video/").removeSuffix("s.mp4").toInt()
        it.responseHeaders.add("Content-Type", "video/mp4")
        StubServer.send(it, 200, Pbs.mp4(seconds))
    }
}
