/*
 * Shows the live-selected station's on-demand catalog in one RecyclerView that switches between
 * two contents: the programs with letter headings, or one open program followed by its segments.
 * Changes to the view model's programs and grid mode both call show, which rebuilds the item list
 * and the layout manager from the program field. onItemClick changes that field and calls show.
 * The menu's sort dialog and grid toggle pass the choice to the view model.
 */
package com.calravel.pma.feature.main.view.ondemand

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.R
import com.calravel.app.BaseFragment
import com.calravel.commons.extension.android.content.start
import com.calravel.pma.feature.main.presenter.OnDemandFragmentViewModel
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.pma.feature.pbs.mm.ui.ShowActivity
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * The station's on-demand programs, as a list or a grid in the chosen sort (with letter sections
 * when sorted by title); a program shows its segments, or opens its show screen when it is a PBS
 * show; a segment opens its details.
 */
class OnDemandFragment : BaseFragment(R.layout.fragment_on_demand) {

    private val viewModel by lazy { ViewModelProvider(this)[OnDemandFragmentViewModel::class.java] }
    private val adapter = ItemAdapter()
    /**
     * Held only while the view exists; show does nothing while it is null.
     */
    private var list: RecyclerView? = null

    /** The program whose segments are shown; null for the programs. */
    private var program: Program? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        actionBar?.setTitle(R.string.page_on_demand)
        list = view.findViewById<RecyclerView>(R.id.list).also { it.adapter = adapter }
        val progress = view.findViewById<View>(R.id.progress)
        val error = view.findViewById<View>(R.id.error)
        // Either change redraws; show reads the current values itself rather than the emitted
        // ones.
        viewModel.programs().observe(viewLifecycleOwner) { show() }
        viewModel.gridMode().observe(viewLifecycleOwner) { show() }
        viewModel.progress().observe(viewLifecycleOwner) { progress.isVisible = it }
        viewModel.error().observe(viewLifecycleOwner) { error.isVisible = it != null }
        // Loading starts only when a live station is selected.
        model.liveSelectedStation?.let(viewModel::selectStation)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        list = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) = inflater.inflate(R.menu.on_demand, menu)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_sort -> AlertDialog.Builder(requireContext())
                .setTitle(R.string.on_demand_sort)
                .setSingleChoiceItems(viewModel.sortMethodLabels.toTypedArray(), viewModel.sortMethod.ordinal) { dialog, which ->
                    viewModel.selectSortMethod(which)
                    dialog.dismiss()
                }
                .show()
            R.id.menu_grid -> viewModel.toggleGridMode()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun show() {
        val list = list ?: return
        val program = program
        // With a program open, the list is that program followed by its segments; otherwise it is
        // the programs with letter headings and nulls removed.
        adapter.items = if (program != null) listOf<Any>(program) + viewModel.programsComposer.segments(program)
            else viewModel.decorateWithAlphabet(viewModel.programs().value.orEmpty()).filterNotNull()
        // Only the program list can be a grid. It has two columns, and a String heading spans
        // both: items ["A", p1, p2, p3] lay out as a full-width A, then p1 and p2 side by side,
        // then p3.
        list.layoutManager = if (program == null && viewModel.isGrid) GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (adapter.items[position] is String) 2 else 1
            }
        } else LinearLayoutManager(context)
        adapter.notifyDataSetChanged()
    }

    private fun onItemClick(item: Any) {
        when {
            item is Segment -> SegmentDetailsActivity.start(requireContext(), item)
            // Tapping the header row closes the program. This check must stay before the Program
            // cases, which would otherwise match the open program too.
            item === program -> program = null
            // A program that is a show opens its own screen and leaves this list as it is.
            item is Program && item.isShow -> return ShowActivity.starter(item.showId!!, item.title).start(requireContext())
            // A program opens only while the view model's navigation value is true; each of its
            // segments is pointed back at it, so rows and details can fall back to its logo.
            item is Program && viewModel.navigation().value == true -> program = item.also { p -> p.segments.forEach { it.program = p } }
            else -> return
        }
        show()
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<Any> = emptyList()

        override fun getItemCount() = items.size

        /**
         * The view type is the layout resource itself, so onCreateViewHolder inflates viewType
         * directly.
         */
        override fun getItemViewType(position: Int) = if (items[position] is String) R.layout.item_section else R.layout.item_program

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView
            if (item is String) return run { (view as TextView).text = item }
            val image = when (item) {
                is Program -> item.programLogo
                is Segment -> item.imageUrl ?: item.program?.programLogo
                else -> null
            }
            view.findViewById<TextView>(R.id.title).text = when {
                // The open program's row reads as a back link.
                item === program -> "‹ ${program?.title}"
                item is Program -> item.title
                else -> item.toString()
            }
            // The image is cleared when there is none, so a recycled row doesn't keep another
            // item's picture.
            view.findViewById<ImageView>(R.id.image).let { if (image == null) it.setImageDrawable(null) else ImageLoader.getInstance().displayImage(image, it) }
            view.setOnClickListener { onItemClick(item) }
        }
    }
}
