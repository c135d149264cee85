/*
 * Immutable record of a parent's type, numeric id, title and two optional links.
 */
package com.calravel.news

class Parent(
    val type: String?,
    val id: Long,
    val title: String,
    val apiLink: String?,
    val htmlLink: String?
)
