/*
 * Mutable builder whose fields start at null, zero or empty and are passed unchanged into a new
 * Parent by build().
 */
package com.calravel.news

class ParentBuilder {

    var type: String? = null
    var id: Long = 0
    var title: String = ""
    var apiLink: String? = null
    var htmlLink: String? = null

    fun build(): Parent {
        return Parent(type, id, title, apiLink, htmlLink)
    }

}
