/*
 * Carries an optional segment, message and content link for a share navigation; each defaults to
 * null.
 */
package com.calravel.pma.feature.share.presenter

import com.calravel.pma.core.navigation.NavigationRequest
import com.calravel.rbm.data.Segment

class ShareSegmentNavigationRequest @JvmOverloads constructor(
    val segment: Segment? = null,
    val message: String? = null,
    val linkToContent: String? = null,
) : NavigationRequest
