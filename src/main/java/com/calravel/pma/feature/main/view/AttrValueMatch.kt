/*
 * Wraps one regex match of an attribute assignment such as name="value". The name is lowercased
 * eagerly, the value is unquoted lazily, and the range of the raw value group is exposed. The
 * companion builds the regex from a caller-supplied name pattern, and its group constants follow
 * the order of the capture groups.
 */
package com.calravel.pma.feature.main.view

import com.calravel.pma.common.kotlin.text.get
import kotlin.text.MatchResult
import kotlin.text.Regex

internal class AttrValueMatch(val matchResult: MatchResult) {
    val attrName: String = Companion.attrName(matchResult)
    val attrValue: String by lazy { Companion.attrValue(matchResult) }
    /**
     * Group 2 is not optional in the pattern, so it is present in every successful match.
     */
    fun valueGroupRange() = matchResult.groups[GROUP_VALUE]!!.range


    companion object {
        const val GROUP_NAME = 1
        const val GROUP_VALUE = 2
        const val GROUP_QUOTE = 3

        /**
         * An unquoted value must be followed by whitespace, '/' or '>', so a value ending at the
         * end of the input does not match.
         */
        fun attrRegex(nameRegExPart: String) = Regex(
            """(?isx)                  # RegExp: ignore case, single line, extended syntax 
                ($nameRegExPart)                 # Attribute name group (1)
                \s*=\s*                            # ...=....
                (                                  # begin Attribute value group (2), it can be either
                    (['"]).*?\3                        # Single-/Double-quoted value (3)
                    |                                  # or
                    [^\s"'=<>`]+(?=[\s/>])             # Unquoted value
                )                                  # end value group
            """
        )

        /**
         * The captured quote character is trimmed from both ends, so 'a b' becomes a b; trim
         * removes every leading and trailing copy of that character.
         */
        fun attrValue(it: MatchResult): String =
            it[GROUP_VALUE].trim(*it[GROUP_QUOTE].toCharArray())

        fun attrName(it: MatchResult): String = it[GROUP_NAME].lowercase()
    }
}
