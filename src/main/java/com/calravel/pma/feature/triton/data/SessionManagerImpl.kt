/*
 * Keeps one current Triton session. Once started, it fetches that session's sideband metadata on
 * the io scheduler, turns the metadata into ad HTML, and passes both to sessionListener on the
 * main thread. createSession must run before startSession, because startSession does nothing while
 * no session is stored. clearSession drops the stored session, and stopSession disposes the
 * running subscription. Metadata for which no VAST data or HTML comes back is dropped and never
 * reported.
 */
package com.calravel.pma.feature.triton.data

import com.calravel.pma.feature.triton.entity.LiveStreamUrl
import com.calravel.pma.feature.triton.entity.ProvisioningResponse
import com.calravel.pma.feature.triton.entity.SessionManager
import com.calravel.pma.feature.triton.entity.SidebandMetadata
import com.calravel.pma.feature.triton.entity.TritonSession

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Optional
import java.util.UUID

class SessionManagerImpl(
    private val triton: TritonImpl,
) : SessionManager {
    override var sessionListener: ((SidebandMetadata, String) -> Unit)? = null
    private var session: TritonSession? = null
    /**
     * Holds the subscription from the latest startSession so that stopSession can dispose it.
     */
    private var subscribe: Disposable? = null

    override fun startSession() {
        val tritonSession = session ?: return
        // The empty error handler swallows failures, so an error simply ends the stream without
        // calling the listener.
        subscribe = getStreamSidebandAd(tritonSession)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (metadata, html): Pair<SidebandMetadata, String> ->
                    sessionListener?.invoke(metadata, html)
                },
                { _: Throwable -> },
            )
    }

    override fun stopSession() {
        val subs = subscribe
        if (subs != null && !subs.isDisposed) {
            subscribe?.dispose()
        }
    }

    override fun createSession(
        url: LiveStreamUrl,
        provisioningResponse: ProvisioningResponse,
        bannerFormats: String?,
    ): TritonSession {
        // Each call makes a new random UUID-based session and replaces any stored one.
        val sessionId = UUID.randomUUID().toString()
        val tritonSession = TritonSession(sessionId, url, provisioningResponse)
        session = tritonSession
        return tritonSession
    }

    /**
     * mapOptional turns a null pair into an empty Optional, so the Maybe completes empty and the
     * listener is not invoked.
     */
    private fun getStreamSidebandAd(session: TritonSession): Maybe<Pair<SidebandMetadata, String>> {
        return triton.getSidebandMetadata(session)
            .mapOptional { sbm: SidebandMetadata ->
                Optional.ofNullable<Pair<SidebandMetadata, String>>(
                    pair(sbm)
                )
            }
    }

    private fun pair(sbm: SidebandMetadata): Pair<SidebandMetadata, String>? {
        val html = adHtml(sbm)
        return if (html != null) {
            sbm to html
        } else {
            null
        }
    }

    /**
     * Yields null when requestVastData returns nothing; otherwise it yields the assembled page,
     * and pair treats a null page the same way.
     */
    private fun adHtml(sidebandMetadata: SidebandMetadata?): String? {
        val vastData = triton.requestVastData(sidebandMetadata)

        if (vastData == null) {
            return null
        }

        return triton.assembleAdHtmlPage(vastData)
    }

    override fun clearSession() {
        session = null
    }
}
