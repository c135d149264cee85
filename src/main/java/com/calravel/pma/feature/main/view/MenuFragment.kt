/*
 * Views and callbacks are wired up in onViewCreated and undone in reverse in onDestroyView. Player
 * callbacks arrive through MenuFragmentPlayerListener, and program names arrive through a local
 * broadcast receiver. Code outside the fragment calls the companion's static update methods, which
 * reach the live instance through a weak reference and post to the main thread. The two groups
 * come from ExpandedMenuAdapter, and selectPage keeps the marked row in step with the page shown.
 */
package com.calravel.pma.feature.main.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import java.lang.ref.WeakReference

/**
 * The drawer menu: the pages of NavigationDatasource in two groups; a tap opens the page. The row
 * of the page whose content is playing gets a now-playing button, which plays and pauses through
 * the player bar, and the live program's name shows above the list, following each name
 * NowPlayingService announces.
 */
class MenuFragment : Fragment(R.layout.fragment_menu) {

    /**
     * The receiver below refreshes the program name only while the adapter's source is LIVE.
     */
    enum class PlayingSource { LIVE, ON_DEMAND, NEWS }

    private var adapter: ExpandedMenuAdapter? = null
    private var nowPlayingView: TextView? = null
    private val playerListener = MenuFragmentPlayerListener()
    /**
     * The name is read from the nowPlaying state, not from the intent, so every broadcast shows
     * the latest value.
     */
    private val programNameReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (adapter?.playingSource == PlayingSource.LIVE)
                showNowPlaying(PlayingSource.LIVE, App.ctx().nowPlaying().programName.value)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ExpandedMenuAdapter(requireContext())
        this.adapter = adapter
        nowPlayingView = view.findViewById(R.id.nowPlayingTextView)
        val list = view.findViewById<ExpandableListView>(R.id.menuList)
        list.setAdapter(adapter)
        // Groups are expanded after the adapter is set, since groupCount comes from it.
        for (group in 0 until adapter.groupCount) list.expandGroup(group)
        // The groups stay expanded.
        list.setOnGroupClickListener { _, _, _, _ -> true }
        // Returning true consumes the click. The row is marked and redrawn before navigation, so
        // the drawer shows the new selection at once.
        list.setOnChildClickListener { _, _, group, child, _ ->
            adapter.selectedItem(group, child)
            adapter.notifyDataSetChanged()
            App.ctx().navigation.router.navigate(adapter.getChild(group, child).request)
            true
        }
        // The toggle works only when the host is a MainActivity; in any other host the tap does
        // nothing.
        adapter.setOnPlayingListener { (activity as? MainActivity)?.playerControl?.togglePlayback() }

        // Holding a weak reference lets the static update methods reach this view without keeping
        // the fragment alive after it is gone.
        current = WeakReference(this)
        App.getAudioService().addCallback(playerListener)
        App.ctx().registerLocalReceiver(programNameReceiver, PlaylistDatasource.UPDATE_PLAYLIST_BROADCAST)
        // A new main screen opens on the first page.
        if (savedInstanceState == null) App.ctx().navigation.router.navigate(adapter.getChild(0, 0).request)
    }

    override fun onDestroyView() {
        App.getAudioService().removeCallback(playerListener)
        App.ctx().unregisterLocalReceiver(programNameReceiver)
        // The reference is cleared only if it still points here, so a newer fragment that has
        // already replaced it keeps it.
        if (current?.get() === this) current = null
        adapter = null
        nowPlayingView = null
        super.onDestroyView()
    }

    /** Marks the row of the page shown. */
    fun selectPage(fragmentClass: Class<out Fragment>) {
        // Rows are matched by comparing their key with the fragment class name. The first match
        // wins, and with no match the old mark stays.
        val adapter = adapter ?: return
        for (group in 0 until adapter.groupCount) {
            for (child in 0 until adapter.getChildrenCount(group)) {
                if (adapter.getChild(group, child).key == fragmentClass.name) {
                    adapter.selectedItem(group, child)
                    adapter.notifyDataSetChanged()
                    return
                }
            }
        }
    }

    private fun showNowPlaying(source: PlayingSource?, title: String?) {
        adapter?.setPlayingSource(source, null)
        nowPlayingView?.apply {
            text = title
            // A null or empty title hides the line instead of leaving a blank gap.
            isVisible = !title.isNullOrEmpty()
        }
    }

    companion object {
        private var current: WeakReference<MenuFragment>? = null
        private val mainHandler = Handler(Looper.getMainLooper())

        /** The live stream plays this program. */
        @JvmStatic
        fun updateNowPlayingLive(programName: String?) {
            // The runnable reads current when it runs, so if the view was destroyed in between,
            // the update is dropped.
            mainHandler.post { current?.get()?.showNowPlaying(PlayingSource.LIVE, programName) }
        }

        /** Nothing plays. */
        @JvmStatic
        fun updateNowPlayingNone() {
            mainHandler.post { current?.get()?.showNowPlaying(null, null) }
        }
    }
}
