package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.Parser
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Reads a day's playlist: the paths share a root that names the list of items ("songs" in
 * "songs.artist", "songs.title"), and each item is read as a snapshot with the rest of the paths.
 */
abstract class DailyBaseMapper<T>(map: MetadataMap) : Parser<T> {

    /**
     * Both mapper properties are set in the constructor, in this order. The root is split here
     * before itemMapper is built, so itemMapper's map no longer has it. Moving itemMapper above
     * this line makes rootPath null when it is read.
     */
    private val rootPath: List<String> =
        requireNotNull(map.findRootPath()) { "Mapping paths share no root: ${map.paths.toList()}" }.split('.')
    private val itemMapper: SnapshotBaseMapper<T> = itemMapper(map.removeRootPath(rootPath.joinToString(".")))

    /**
     * This is called from the base constructor, before the subclass's own properties are set.
     * Implementations must use only the given map.
     */
    protected abstract fun itemMapper(map: MetadataMap): SnapshotBaseMapper<T>

    protected abstract fun findItems(data: T, rootPath: List<String>): List<T>

    override fun parse(data: T): Stream<SongInfo> =
        Stream.of(findItems(data, rootPath)).flatMap { itemMapper.parse(it) }
}

class DailyJsonMapper(map: MetadataMap) : DailyBaseMapper<JSONObject>(map) {

    override fun itemMapper(map: MetadataMap): SnapshotBaseMapper<JSONObject> = SnapshotJsonMapper(map)

    /** The root path leads through objects to an array of item objects. */
    override fun findItems(data: JSONObject, rootPath: List<String>): List<JSONObject> {
        var node = data
        // For "a.b.songs", this walks objects "a" and "b". getJSONObject throws JSONException when
        // a key is missing or is not an object.
        for (key in rootPath.dropLast(1)) node = node.getJSONObject(key)
        val items = node.getJSONArray(rootPath.last())
        // An empty array gives no items, so parse gives an empty stream.
        return (0 until items.length()).map { items.getJSONObject(it) }
    }
}

class DailyXmlMapper(map: MetadataMap) : DailyBaseMapper<Element>(map) {

    override fun itemMapper(map: MetadataMap): SnapshotBaseMapper<Element> = SnapshotXmlMapper(map)

    /** The root path leads to the item elements, all those of the last segment's name. */
    override fun findItems(data: Element, rootPath: List<String>): List<Element> {
        var elements = listOf(data)
        // Each step keeps every child of that name from every element so far. Matches from all
        // branches are gathered, not only the first one.
        for (name in rootPath) elements = elements.flatMap { SnapshotXmlMapper.children(it, name) }
        return elements
    }
}
