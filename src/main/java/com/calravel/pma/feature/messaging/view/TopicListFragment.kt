/*
 * Shows the notification topics from TopicListViewModel, rebuilding one row per topic each time
 * the list changes. Each row's switch reports straight to its topic's toggle. A row that opens the
 * system notification settings is shown or hidden as the view model's openSystemSetting says. The
 * view model observes the fragment's lifecycle from onCreate.
 */
package com.calravel.pma.feature.messaging.view

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.calravel.R
import com.calravel.pma.feature.messaging.presenter.TopicListViewModel
import com.calravel.pra.app.notifications.NotificationSettings
import dagger.hilt.android.AndroidEntryPoint

/**
 * The notification topics: a row with a switch for each topic, and, while notifications are off
 * for the app, a row that opens the system's notification settings.
 */
@AndroidEntryPoint(Fragment::class)
class TopicListFragment : Hilt_TopicListFragment(R.layout.fragment_topic_list) {

    private val vm by lazy { ViewModelProvider(this)[TopicListViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added in onCreate, once per fragment rather than once per view, so a recreated view
        // doesn't register the view model a second time.
        lifecycle.addObserver(vm)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.page_topics)
        val list = view.findViewById<LinearLayout>(R.id.topic_list)
        vm.topics.observe(viewLifecycleOwner) { topics ->
            list.removeAllViews()
            for (topic in topics) {
                val row = layoutInflater.inflate(R.layout.item_topic, list, false)
                row.findViewById<TextView>(R.id.topic_title).text = topic.title
                row.findViewById<TextView>(R.id.topic_description).apply {
                    text = topic.description
                    // An empty description hides its line instead of leaving a blank gap.
                    isVisible = topic.description.isNotEmpty()
                }
                row.findViewById<SwitchCompat>(R.id.topic_switch).apply {
                    // isChecked is set before the listener is attached, so filling the row never
                    // calls toggle.
                    isChecked = topic.isSubscribed
                    setOnCheckedChangeListener { _, on -> topic.toggle(on) }
                }
                list.addView(row)
            }
        }
        val systemSettings = view.findViewById<View>(R.id.topic_system_settings)
        systemSettings.setOnClickListener { NotificationSettings.open(requireActivity()) }
        vm.openSystemSetting.observe(viewLifecycleOwner) { systemSettings.isVisible = it }
    }
}
