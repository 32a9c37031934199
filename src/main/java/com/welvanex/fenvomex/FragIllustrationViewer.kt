/*
 * Shows the verses passed in the fragment arguments as a three-column grid of thumbnails, and
 * tapping a cell opens FragIllustrations for that verse. onCreate copies the "verses" argument
 * into verses and then into illustratedVerses. onCreateView builds the grid over illustratedVerses
 * and shows either the grid or the empty text. The adapter keeps the same list object, so
 * onDrawingSaved only has to ask it to redraw.
 */
package com.welvanex.fenvomex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvanex.ListModel

class FragIllustrationViewer : STFragment() {

    /**
     * Set in onCreate from requireActivity, then used for the grid layout manager and for hiding
     * the keyboard on resume.
     */
    private lateinit var context: FragmentActivity
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var adapter: IllustrationAdapter

    private val verses = ArrayList<ListModel>()
    /**
     * The adapter holds this exact list, so changes to it appear only after the adapter is
     * notified.
     */
    private val illustratedVerses = ArrayList<ListModel>()
    private var categoryGuid: String? = null
    private var categoryName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = requireActivity()
        setHasOptionsMenu(true)

        arguments?.let {
            categoryGuid = it.getString("collectionGuid")
            // The two-argument getString returns the fallback title when the key is missing or
            // null.
            categoryName = it.getString("categoryName", getString(R.string.illustrations_scrn_title))
            // A missing or non-list value gives null and leaves verses empty, and any element that
            // is not a ListModel is skipped.
            val verseArray = it.getSerializable("verses") as? ArrayList<*>
            verseArray?.forEach { verse ->
                if (verse is ListModel) {
                    verses.add(verse)
                }
            }
        }

        // Runs before onCreateView, because the adapter and the empty check both read
        // illustratedVerses.
        filterIllustratedVerses()
        setTitle(categoryName ?: getString(R.string.illustrations_scrn_title))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.frag_illustration_viewer, container, false)

        // Initialize views
        recyclerView = view.findViewById(R.id.recyclerView)
        emptyView = view.findViewById(R.id.emptyView)

        setupRecyclerView()
        // Must follow setupRecyclerView, since both views are assigned just above it and the
        // adapter must exist before the grid is hidden or shown.
        updateEmptyViewVisibility()

        return view
    }

    override fun onResume() {
        super.onResume()
        Utilities.HideKeyboard(context)
    }

    private fun setupRecyclerView() {
        val layoutManager = GridLayoutManager(context, 3) // 3 columns
        recyclerView.layoutManager = layoutManager

        // Every click reaches this listener from a verse with a non-empty id, because the adapter
        // attaches no click handler otherwise.
        adapter = IllustrationAdapter(illustratedVerses, object : IllustrationAdapter.OnItemClickListener {
            override fun onItemClick(verse: ListModel) {
                openDrawingEditor(verse)
            }
        })

        recyclerView.adapter = adapter
    }

    private fun filterIllustratedVerses() {
        illustratedVerses.clear()
        
        // Show all verses, whether they have illustrations or not
        illustratedVerses.addAll(verses)
    }

    private fun updateEmptyViewVisibility() {
        if (illustratedVerses.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            emptyView.text = getString(R.string.no_illustrations_found)
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    private fun openDrawingEditor(verse: ListModel) {
        val illustrations = FragIllustrations()
        val args = Bundle()
        args.putString("sVerseGuid", verse.id)
        illustrations.arguments = args
        Utilities.transact(illustrations, true, true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * adapter is lateinit, so calling this before onCreateView throws, and rebinding makes each
     * visible cell reload its thumbnail file.
     */
    fun onDrawingSaved() {
        // Refresh the adapter when a drawing is saved
        adapter.notifyDataSetChanged()
    }
}
