package com.calravel.pma.feature.registration.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * The registration form a station asks its listeners to fill in, as the station API sends it.
 */
@Root(name = "registration-form", strict = false)
class FormConfig {
    /**
     * A null title makes the screen use its own default title.
     */
    @field:Element(name = "title", required = false)
    var title: String? = null

    @field:Element(name = "message", required = false)
    var message: String? = null

    /** Whether the listener may go on without registering. */
    @field:Element(name = "skippable", required = false)
    var isSkippable: Boolean = true

    /**
     * Opened from the login-taken prompt. Without it, the reset button does nothing.
     */
    @field:Element(name = "reset-password-url", required = false)
    var resetPasswordUrl: String? = null
}
