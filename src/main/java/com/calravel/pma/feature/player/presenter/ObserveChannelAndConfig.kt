package com.calravel.pma.feature.player.presenter

import com.calravel.pma.feature.main.interactor.ConfigurationRepo
import com.calravel.pma.feature.main.interactor.SelectedChannelIdRepo

/**
 * Follows the channel that the listener chooses: while the bar is neither playing nor paused, a
 * newly chosen channel leaves it in its stopped state, clear of what the previous channel showed.
 * The configuration has nothing for the bar yet.
 */
suspend fun observeChannelAndConfig(
    channelIdRepo: SelectedChannelIdRepo,
    @Suppress("UNUSED_PARAMETER") configRepo: ConfigurationRepo,
    viewModel: SeekBarViewModel
) {
    // Suspends for as long as the flow emits. A null id changes nothing. A playing or paused bar
    // keeps its seek state across a channel change.
    channelIdRepo.selectedChannelId.collect { id ->
        if (id != null && viewModel.seekBarState.value.let {
                it != SeekBarViewModel.SeekBarState.SEEK_BAR_STATE_ENABLED && it != SeekBarViewModel.SeekBarState.SEEK_BAR_STATE_PAUSED
            }) viewModel.onPlayerIdleOrEnded()
    }
}
