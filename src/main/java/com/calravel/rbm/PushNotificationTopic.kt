/*
 * Maps a push notification topic's XML elements into nullable fields and supports Java
 * serialization.
 */
package com.calravel.rbm

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * With strict set to false, parsing ignores XML content that has no matching field.
 */
@Root(strict = false)
class PushNotificationTopic : Serializable {
    /**
     * An absent element leaves the field null rather than failing the parse.
     */
    @field:Element(required = false)
    var topic: String? = null

    @field:Element(required = false)
    var title: String? = null

    @field:Element(required = false)
    var description: String? = null

    companion object {
        private const val serialVersionUID = 7927383758339401313L
    }
}
