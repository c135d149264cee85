/*
 * Sealed pair of token kinds: a literal string or a template expression, each holding its raw
 * text.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

internal sealed class MappingToken {
    data class StringLiteral(val value: String) : MappingToken()
    data class TemplateExpression(val value: String) : MappingToken()
}
