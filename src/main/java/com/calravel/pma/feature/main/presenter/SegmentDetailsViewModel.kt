/*
 * Holds the segment from the screen's provided arguments and decides once, at construction,
 * whether the share menu applies to it. A share click becomes a navigation request carrying that
 * same segment.
 */
package com.calravel.pma.feature.main.presenter

import android.content.Context
import android.os.Parcelable
import com.calravel.pma.common.arch.presenter.BaseViewModel
import com.calravel.pma.core.navigation.NavigationRequest
import com.calravel.pma.feature.main.interactor.IsSegmentShareMenuAvailable
import com.calravel.pma.feature.share.presenter.ShareSegmentNavigationRequest
import com.calravel.rbm.data.Segment
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.parcelize.Parcelize

@HiltViewModel
class SegmentDetailsViewModel
@Inject constructor(
    @ApplicationContext context: Context,
    argumentsProvider: ArgumentsProvider<Arguments>,
    isSegmentShareMenuAvailable: IsSegmentShareMenuAvailable
) : BaseViewModel(), WithProvidedArguments<SegmentDetailsViewModel.Arguments> by argumentsProvider {
    private val segment = arguments.segment
    // Computed once from the segment, so the answer stays fixed for the life of this view model.
    private val isShareMenuAvailable: Boolean = isSegmentShareMenuAvailable(segment)

    fun onUserClickShare() {
        navigate(userLaunchSegmentSharingUseCase(segment))
    }

    companion object {
        /**
         * Kept in the companion so the request can be built from a segment alone, without a view
         * model instance.
         */
        internal fun userLaunchSegmentSharingUseCase(segment: Segment): NavigationRequest =
            ShareSegmentNavigationRequest(segment)
    }

    fun isShareMenuAvailable() = isShareMenuAvailable

    // Parcelable so the segment can be passed as a screen argument.
    @Parcelize
    data class Arguments(val segment: Segment) : Parcelable
}
