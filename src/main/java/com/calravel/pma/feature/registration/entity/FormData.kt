package com.calravel.pma.feature.registration.entity

/**
 * What the listener registers with.
 */
class FormData {
    /**
     * Empty by default, never null, so unfilled fields are posted as empty strings.
     */
    var firstName: String = ""
    var lastName: String = ""
    var email: String = ""
    var password: String = ""
}
