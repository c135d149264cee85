// Stand-in for the Triton Digital ad service (stream url signing, sideband metadata, VAST ads),
// whose SDK no registry serves: urls stay as they are and no sideband ad ever comes, so a session
// runs and ends without showing anything.
package com.calravel.pma.feature.triton.data

import android.net.Uri
import com.calravel.pma.feature.triton.entity.SessionManager
import com.calravel.pma.feature.triton.entity.SidebandMetadata
import com.calravel.pma.feature.triton.entity.TritonSession
import io.reactivex.rxjava3.core.Maybe
import javax.inject.Inject

class TritonImpl @Inject constructor() {

    private val sessionManager: SessionManager by lazy { SessionManagerImpl(this) }

    fun sessionManager(): SessionManager? = sessionManager

    fun prepareStreamUrl(uri: Uri): Uri = uri

    fun getSidebandMetadata(@Suppress("UNUSED_PARAMETER") session: TritonSession): Maybe<SidebandMetadata> = Maybe.empty()

    /**
     * Always null, so no VAST ad is ever fetched.
     */
    fun requestVastData(@Suppress("UNUSED_PARAMETER") sidebandMetadata: SidebandMetadata?): String? = null

    fun assembleAdHtmlPage(vastData: String): String? = vastData
}
