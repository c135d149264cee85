/*
 * Private pair of an optional visual block and a required content string.
 */
package com.calravel.pma.feature.main.view

private data class ArticleContent(val visualBlock: String?, val contentBlock: String)
