/*
 * Builds one news layout in code for each news feed of the model's live-selected station, then
 * reads every feed in a single Single off the main thread. The combined stories are shown in a
 * river adapter. Each story is kept paired with the layout it came from, so a click can pass that
 * layout to handleSegmentClick. The request is disposed with the view.
 */
package com.calravel.news

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.R
import com.calravel.app.BaseFragment
import com.calravel.pma.core.navigation.handleSegmentClick
import com.calravel.pma.feature.main.view.NewsRiverItemAdapter
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationLayoutDisplayStyle
import com.calravel.rbm.data.StationLayoutDisplayStyle2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The news page: the stories of the live-selected station's news feeds as one news river, each
 * feed's first news-feeds-segments-to-display stories (all when that is 0). A story opens as the
 * live page's items do; a feed that fails is left out.
 */
class NewsFragment : BaseFragment(R.layout.fragment_news) {

    private var request: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        actionBar?.setTitle(R.string.page_news)
        val list = view as RecyclerView
        list.layoutManager = LinearLayoutManager(view.context)
        // When there is no station (nothing playing and no primary station loaded), the list stays
        // without an adapter and nothing is read.
        val station = model.liveSelectedStation ?: return
        val layouts = station.newsFeeds.map { feed ->
            StationLayout().apply {
                layoutType = StationLayout.STATION_LAYOUT_TYPE_NEWS
                feedUrl = feed.url
                displayStyle = StationLayoutDisplayStyle2(StationLayout.DISPLAY_STYLE_RIVER)
            }
        }
        // For example, with a limit of 3 and feeds of 10 and 2 stories, 3 + 2 = 5 stories show, in
        // feed order.
        val count = station.newsFeedsSegmentsToDisplay
        request = Single.fromCallable {
            // Each feed is read on its own with a blocking call on the io scheduler. A failure
            // becomes null and mapNotNull drops it, so one broken feed leaves the others shown. If
            // every feed fails, the river is empty.
            layouts.mapNotNull { layout ->
                runCatching { model.loadSegments(station, layout).items.let { if (count > 0) it.take(count) else it } }
                    .onFailure { Log.w(TAG, "Can't read the news feed ${layout.feedUrl}", it) }
                    .getOrNull()?.map { it to layout }
            }.flatten()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { stories ->
                val layoutOf = stories.toMap()
                // toMap is keyed by story, so a story that equals one in a later feed maps to the
                // later feed's layout. Every shown story is a key, so getValue finds a layout on
                // click.
                list.adapter = NewsRiverItemAdapter(
                    stories.map { it.first },
                    StationLayoutDisplayStyle.parse(StationLayout.DISPLAY_STYLE_RIVER),
                    object : NewsRiverItemAdapter.OnItemClickListener {
                        override fun onItemClick(info: SegmentShortInfo) =
                            handleSegmentClick(requireContext(), layoutOf.getValue(info), info)
                    },
                    false
                )
            }
    }

    /**
     * Disposing before super keeps a read that is still pending from setting an adapter on the
     * destroyed view.
     */
    override fun onDestroyView() {
        request?.dispose()
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "NewsFragment"
    }
}
