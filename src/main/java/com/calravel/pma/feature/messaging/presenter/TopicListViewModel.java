/*
 * Turns the interactor's visible topics into row objects and publishes them, plus a settings flag,
 * as LiveData for a screen to observe. Each row reads its text and switch state from the Topic it
 * wraps. A row's toggle writes the change back through the shared interactor and then logs an
 * analytics event.
 */
package com.calravel.pma.feature.messaging.presenter;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.calravel.App;
import com.calravel.pma.feature.messaging.interactor.Topic;
import com.calravel.pma.feature.messaging.interactor.TopicInteractor;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import dagger.hilt.android.lifecycle.HiltViewModel;

/**
 * Holds the topic rows shown to the user and whether the system notification settings screen
 * should be opened; the row list is built when this is constructed and again on every resume, so
 * that a page made anew (after a rotation) shows each switch as the settings keep it.
 */
@HiltViewModel
public class TopicListViewModel extends ViewModel implements DefaultLifecycleObserver {

    private final MutableLiveData<List<TopicViewModel>> items = new MutableLiveData<>();
    private final MutableLiveData<Boolean> openSystemSetting = new MutableLiveData<>();
    private final TopicInteractor interactor;

    @Inject
    public TopicListViewModel(final TopicInteractor interactor) {
        this.interactor = interactor;
        // Sets a value at construction so an observer gets rows before any resume.
        // LiveData.setValue must be called on the main thread, here and in onResume.
        items.setValue(createViewModels(interactor.getVisibleTopics()));
    }

    @Override
    public void onResume(@NonNull final LifecycleOwner owner) {
        // Runs only while this object observes a lifecycle that reaches resumed. The flag is read
        // again on each resume, so it can change after the user comes back from the system
        // settings.
        openSystemSetting.setValue(interactor.shouldOpenSystemSetting());
        items.setValue(createViewModels(interactor.getVisibleTopics()));
    }

    private List<TopicViewModel> createViewModels(final Collection<Topic> topics) {
        // Wraps each Topic in its own row; an empty collection gives an empty list.
        return topics.stream().map(TopicViewModel::new).collect(Collectors.toList());
    }

    public LiveData<Boolean> getOpenSystemSetting() {
        return openSystemSetting;
    }

    public LiveData<List<TopicViewModel>> getTopics() {
        return items;
    }

    /**
     * Non-static so that toggle can reach the enclosing view model's interactor.
     */
    public class TopicViewModel {
        private final Topic topic;

        TopicViewModel(final Topic topic) {
            this.topic = topic;
        }

        public String getTitle() {
            return topic.getDisplayName();
        }

        public String getDescription() {
            return topic.getDescription();
        }

        public boolean isSubscribed() {
            // Reads the Topic held since this row was built; fresh rows come only from the
            // constructor or onResume.
            return topic.getEnabled();
        }

        public void toggle(final boolean isEnabled) {
            // The subscription change is sent first, then the analytics event with the topic's
            // name, display name and new state.
            interactor.subscribe(topic, isEnabled);
            App.ctx().metrics()
                    .analytics()
                    .notificationTopicStatus(topic.getName(), topic.getDisplayName(), isEnabled);
        }
    }
}
