package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import org.w3c.dom.Element

/**
 * Paths name child elements below the document element ("song.artist"); the last segment may
 * also name an attribute of the element before it.
 */
class SnapshotXmlMapper(map: MetadataMap) : SnapshotBaseMapper<Element>(map) {

    override fun findValue(data: Element, path: List<String>): String? {
        var element = data
        for (i in 0 until path.size - 1) {
            element = child(element, path[i]) ?: return null
        }
        val last = path.last()
        // A child element wins over an attribute of the same name. The DOM's getAttribute gives ""
        // for a missing attribute, so hasAttribute tells "absent" apart from "empty".
        val value = child(element, last)?.textContent ?: element.getAttribute(last).takeIf { element.hasAttribute(last) }
        // As in the JSON feeds, a lone "-" stands for no value.
        return value?.trim()?.takeUnless { it == "-" }
    }

    companion object {
        /**
         * Looks only at direct children. tagName includes any namespace prefix, so "x:song" does
         * not match "song".
         */
        internal fun children(element: Element, name: String): List<Element> {
            val nodes = element.childNodes
            return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }
        }

        /**
         * When several children share the name, only the first is read.
         */
        private fun child(element: Element, name: String): Element? = children(element, name).firstOrNull()
    }
}
