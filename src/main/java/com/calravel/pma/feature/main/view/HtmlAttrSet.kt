package com.calravel.pma.feature.main.view

/**
 * An HTML [String], which allows getting and editing its attribute values.
 * Original HTML [String] is never altered.
 *
 * @see .compile to get a new HTML [String] with updated attributes values.
 */
private class HtmlAttrSet constructor(
        val input: String,
        val map: Map<String, AttrValueMatch>) {

    private val updates = mutableMapOf<String, String>()
    private val news = mutableMapOf<String, String>()

    operator fun get(name: String): String? {
        val key = name.lowercase()
        // Lookup order is edited value, then parsed value, then added attribute; names are matched
        // case-insensitively by lowercasing.
        return updates[key] ?: map[key]?.attrValue ?: news[key]
    }

    operator fun set(name: String, value: Any) {
        val key = name.lowercase()
        // Names already present in the input are rewritten in place; unknown names are appended as
        // new attributes instead.
        if (key in map) {
            updates[key] = value.toString()
        } else {
            news[key] = value.toString()
        }
    }

    fun compile(): String {
        val sb = StringBuilder()
        var last = 0

        for ((name, attrValueMatcher) in map) {
            val update = updates[name]
            // Rewriting is skipped when the edit equals the parsed value, so unchanged attributes
            // keep their original quoting.
            if (update != null && update != attrValueMatcher.attrValue) {
                // build(): `prev..attribute start` + `update`
                val range = attrValueMatcher.valueGroupRange()
                val attrStart = range.first
                // The replaced value is always wrapped in single quotes, whatever quoting the
                // input used; a single quote inside it is written as its character reference.
                sb.append(input, last, attrStart).append('\'').append(update.replace("'", "&#39;")).append('\'')
                // Prepare for next iteration
                last = range.last + 1
            }
        }
        // New attributes are inserted right after the last rewritten value, before the rest of the
        // input is copied; with no rewrite, right after the first tag's name.
        if (last == 0) {
            last = Regex("<\\w+").find(input)?.range?.let { it.last + 1 } ?: 0
            sb.append(input, 0, last)
        }
        for ((name, value) in news) {
            sb.append(" ").append(name).append("='").append(value.replace("'", "&#39;")).append("'")
        }

        // build(): `next..input end`
        val inputEnd = input.length
        // Copies whatever follows the last rewrite; with no rewrites this is the whole input.
        if (last < inputEnd) {
            sb.append(input, last, inputEnd)
        }
        return sb.toString()
    }

    companion object {

        /**
         * @return [HtmlAttrSet] for this [input] and a set of [attrs]
         */
        fun create(input: String, vararg attrs: String = arrayOf("\\w*")): HtmlAttrSet =
                HtmlAttrSet(input, collectAttributes(input, attrs.joinToString("|")))

        /**
         * Alternatives are joined into one regex, so each name passed in is treated as a pattern,
         * not literal text.
         */
        private fun collectAttributes(input: String, attr: String): Map<String, AttrValueMatch> =
                AttrValueMatch
                        .attrRegex(attr)
                        .findAll(input)
                        .map(::AttrValueMatch)
                        .distinctBy { it.attrName } // assume first occurrence is the best
                        .associateBy { it.attrName }
    }
}
