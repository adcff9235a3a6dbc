/*
 * Routes clicks on RecyclerView item views to lambdas that receive the RecyclerView, the adapter
 * position and the view. Each child gets click and long-click listeners as it attaches, and these
 * read the lambda fields at click time. A listener set later therefore also covers rows already on
 * screen.
 */
package com.lorvirix.axon.flask.helpers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R

/**
 * Adds item click and long-click listeners to a [RecyclerView]; one helper per view, kept in its
 * tag, so [addTo] can be called again to set the other listener.
 */
class ItemClickHelper private constructor(private val recyclerView: RecyclerView) {

    private var onItemClick: ((RecyclerView, Int, View) -> Unit)? = null
    private var onItemLongClick: ((RecyclerView, Int, View) -> Boolean)? = null

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener { v ->
                onItemClick?.invoke(recyclerView, recyclerView.getChildAdapterPosition(v), v)
            }
            view.setOnLongClickListener { v ->
                onItemLongClick?.invoke(recyclerView, recyclerView.getChildAdapterPosition(v), v) ?: false
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    init {
        // The tag is what addTo looks up, so a second addTo reuses this instance instead of adding
        // a second attach listener.
        recyclerView.setTag(R.id.item_click_helper, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    fun setOnItemClickListener(listener: (RecyclerView, Int, View) -> Unit) {
        onItemClick = listener
    }

    fun setOnItemLongClickListener(listener: (RecyclerView, Int, View) -> Boolean) {
        onItemLongClick = listener
    }

    companion object {
        /**
         * A missing tag casts to null and falls through to creating and registering a new helper.
         */
        fun addTo(recyclerView: RecyclerView): ItemClickHelper =
            recyclerView.getTag(R.id.item_click_helper) as ItemClickHelper? ?: ItemClickHelper(recyclerView)
    }
}
