package com.calravel.pma.common.kotlin.text

/**
 * The text of a [MatchResult]'s group, or an empty string where the group took no part in the match.
 */
operator fun MatchResult.get(group: Int): String = groups[group]?.value ?: ""
