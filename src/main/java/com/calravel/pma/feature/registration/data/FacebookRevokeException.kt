/*
 * Typed failures for revoking a Facebook session: a bare unsuccessful result, a Graph request
 * error shown in the message, or a wrapped throwable kept as cause.
 */
package com.calravel.pma.feature.registration.data

import com.facebook.FacebookRequestError

sealed class FacebookRevokeException(message: String, cause: Throwable?): Exception(message, cause) {
    class JustUnsuccessful: FacebookRevokeException("Just unsuccessful request", null)
    data class RequestError(val error: FacebookRequestError): FacebookRevokeException("Facebook graph request error: $error", null)
    data class ImplementationError(val throwable: Throwable): FacebookRevokeException("Implementation error", throwable)
}
