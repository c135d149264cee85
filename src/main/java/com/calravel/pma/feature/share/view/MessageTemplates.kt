/*
 * Holds string resource ids for share captions and URLs of live audio, live music, and on-demand
 * audio or video.
 */
package com.calravel.pma.feature.share.view

import androidx.annotation.StringRes

class MessageTemplates(
    @StringRes val liveAudioCaption: Int,
    @StringRes val liveAudioShareUrl: Int,
    @StringRes val liveAudioMusicCaption: Int,
    @StringRes val liveAudioMusicShareUrl: Int,
    @StringRes val onDemandAudioCaption: Int,
    @StringRes val onDemandVideoCaption: Int,
)
