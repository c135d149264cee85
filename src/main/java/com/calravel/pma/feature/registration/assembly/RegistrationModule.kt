package com.calravel.pma.feature.registration.assembly

import com.calravel.pma.feature.registration.interactor.Interactor
import com.calravel.pma.feature.registration.interactor.InteractorImpl
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

/**
 * Installed in ViewModelComponent: injectable into view models only.
 */
@Module
@InstallIn(ViewModelComponent::class)
abstract class RegistrationModule {
    /**
     * A view model asking for an Interactor gets an InteractorImpl.
     */
    @Binds
    abstract fun interactor(impl: InteractorImpl): Interactor
}
