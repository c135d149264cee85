/*
 * Exception for player failures whose details default to the cause; @JvmOverloads exposes the
 * optional-argument constructors to Java callers.
 */
package com.calravel.player

class SbtPlayerException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null,
    val details: Any? = cause
) : Exception(message, cause) {

    constructor(cause: Throwable) : this(null, cause)

    companion object {
        private const val serialVersionUID = 198160962969814866L
    }
}
