package com.calravel.pma.feature.main.interactor

import com.calravel.App
import com.calravel.rbm.data.Program

/** The on-demand page's data: a station's programs from the station API, and the sort kept in the settings. */
class OnDemandFragmentModel {

    /**
     * A stored index with no matching entry, negative or too large, falls back to ALL.
     */
    fun getSortMethod(): SortMethod =
        SortMethod.entries.getOrElse(App.getSettings().onDemandSortMethod.get()) { SortMethod.ALL }

    /**
     * The index is stored as given, but the method in force comes back, so an index with no entry
     * returns ALL.
     */
    fun selectSortMethod(index: Int): SortMethod {
        App.getSettings().onDemandSortMethod.set(index)
        return getSortMethod()
    }

    /** Blocks on the station's on-demand overview (progseg.xml). */
    fun loadPrograms(stationId: Int): List<Program> =
        App.ctx().stationService().getOnDemandOverview(stationId).blockingGet().programs

    enum class SortMethod(private val label: String, private val order: Comparator<Program>) {
        /** By title, A to Z. */
        ALL("All", compareBy(String.CASE_INSENSITIVE_ORDER) { it.title.orEmpty() }),
        /** The most popular first. */
        POPULAR("Popular", compareByDescending { it.popularityScore }),
        /** The one with the latest segment first. */
        RECENT("Recent", compareByDescending { p -> p.segments.mapNotNull { it.airDate }.maxOrNull() });

        /**
         * The sort is stable, so ties keep their load order. Under RECENT, a program with no dated
         * segment sorts after all the dated ones.
         */
        fun apply(programs: List<Program>): List<Program> = programs.sortedWith(order)

        override fun toString() = label
    }
}
