/*
 * Publishes the live player type for selection. At construction it copies the use case's current
 * type, if any, into currentPlayerType. selectPlayer hands a chosen type straight to the use case.
 */
package com.calravel.pma.feature.player.presenter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calravel.pma.feature.player.entity.LivePlayerFactoryType
import com.calravel.pma.feature.player.interactor.ChangeLivePlayerUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ExperimentalViewModel @Inject constructor(
    private val changeLivePlayerUseCase: ChangeLivePlayerUseCase
) : ViewModel() {

    val currentPlayerType = MutableLiveData<LivePlayerFactoryType>()

    init {
        changeLivePlayerUseCase.getCurrentLivePlayer()?.let {
            currentPlayerType.value = it
        }
    }

    fun selectPlayer(livePlayerFactoryType: LivePlayerFactoryType) {
        // currentPlayerType is not updated here, so it keeps the value read in init.
        changeLivePlayerUseCase.invoke(livePlayerFactoryType)
    }


}
