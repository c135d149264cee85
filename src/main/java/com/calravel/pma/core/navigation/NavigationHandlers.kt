package com.calravel.pma.core.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.calravel.pma.feature.share.presenter.ShareSegmentNavigationRequest
import com.calravel.pma.feature.share.view.ShareDialogHelper

/**
 * The handlers of the requests that are not pages of the main screen (pages are shown by the
 * navigator itself).
 */
class NavigationHandlers {

    /**
     * startActivity throws when no app can view the address, so that case is logged and the
     * request dropped.
     */
    class BrowserHandler : NavigationHandler<NavigationRequests.Browser> {
        override fun handle(activity: FragmentActivity, request: NavigationRequests.Browser) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, request.uri))
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "No browser for ${request.uri}", e)
            }
        }
    }

    /** Offers the ways to share the segment, or the message and link, in the share dialog. */
    class ShareHandler : NavigationHandler<ShareSegmentNavigationRequest> {
        override fun handle(activity: FragmentActivity, request: ShareSegmentNavigationRequest) =
            @Suppress("DEPRECATION")
            ShareDialogHelper(activity, request.segment, linkToContent = request.linkToContent, message = request.message)
                .showShareDialog()
    }

    companion object {
        private const val TAG = "NavigationHandlers"

        /** The map that AppNavigation is built with: request class to its handler. */
        @JvmStatic
        fun all(): Map<Class<out NavigationRequest>, NavigationHandler<*>> = mapOf(
            NavigationRequests.Browser::class.java to BrowserHandler(),
            ShareSegmentNavigationRequest::class.java to ShareHandler(),
        )

        /** Hands the request to the handler of its class, or else of a class it is an instance of; logs under [tag] when there is none. */
        fun dispatch(activity: FragmentActivity, request: NavigationRequest, handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>, tag: String) {
            // The exact class is tried first, then the first key the request is an instance of, in
            // map order. mapOf keeps insertion order, so a subclass goes to its supertype's
            // handler.
            val handler = handlers[request.javaClass]
                ?: handlers.entries.firstOrNull { it.key.isInstance(request) }?.value
            // The cast holds because each key is paired with a handler of that type. handle
            // returns Unit, so the elvis logs only when no handler was found.
            @Suppress("UNCHECKED_CAST")
            (handler as NavigationHandler<NavigationRequest>?)?.handle(activity, request)
                ?: Log.w(tag, "No handler for $request")
        }
    }
}
