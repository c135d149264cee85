/*
 * Turns the station's playlist into one text block per song and shows each as a row. load copies
 * the shared playlist, reverses it and formats each song; the broadcast receiver reruns load and
 * refreshes the rows, and is registered only while the adapter is attached to a list.
 */
package com.calravel.pma.feature.main.view.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.presenter.PlaylistLargePresenter
import com.calravel.rbm.data.Station

/**
 * The Playlist section's songs, newest first, each as the now-playing lines of the station's
 * template; it follows the playlist's broadcasts while it is shown.
 */
class PlaylistAdapter(context: Context, private val station: Station) : RecyclerView.Adapter<PlaylistAdapter.Holder>() {

    private val presenter = PlaylistLargePresenter(context)
    private var songs = load()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            songs = load()
            notifyDataSetChanged()
        }
    }

    /**
     * The copy is taken while holding the list's own lock. Nulls are dropped, the order is
     * reversed, and empty template lines are removed before joining with newlines, so no blank
     * rows appear inside a song's text.
     */
    private fun load() = PlaylistDatasource.getPlaylist(station.id).let { synchronized(it) { it.filterNotNull() } }.reversed()
        .map { song -> presenter.applyTemplateMapping(song, LINES, station).filter { it.isNotEmpty() }.joinToString("\n") }

    /** The lines of the songs shown, newest first. */
    fun getItem(position: Int): String = songs[position]

    override fun getItemCount() = songs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist_song, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = songs[position]
    }

    /**
     * Registering on attach and unregistering on detach keeps the receiver live only while a list
     * shows these rows.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) =
        App.ctx().registerLocalReceiver(receiver, PlaylistDatasource.UPDATE_PLAYLIST_BROADCAST)

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) = App.ctx().unregisterLocalReceiver(receiver)

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private companion object {
        // The line count requested from the now-playing template for each song.
        const val LINES = 3
    }
}
