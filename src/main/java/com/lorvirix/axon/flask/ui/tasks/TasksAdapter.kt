/*
 * Turns a flat list of TaskListItem rows into two view types. Header rows use task_list_header and
 * every other row uses task_list_item; both layouts have a taskItemTitle view. A task row can be
 * tapped only when its item carries a listener. The adapter keeps no state of its own beyond the
 * list and the two colours.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R

/**
 * Shows section titles in the primary colour and tasks in the text colour; completed tasks are
 * dimmed and can't be tapped.
 */
class TasksAdapter(
    private val items: List<TaskListItem>,
    private val textColor: Int,
    private val colorPrimary: Int
) : RecyclerView.Adapter<TasksAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.taskItemTitle)
    }

    /**
     * The type chosen here picks the layout in onCreateViewHolder, so headers only ever get
     * holders from the header layout.
     */
    override fun getItemViewType(position: Int) = if (items[position].isHeader) HEADER else TASK

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == HEADER) R.layout.task_list_header else R.layout.task_list_item
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        if (item.isHeader) {
            holder.title.text = item.title
            holder.title.setTextColor(colorPrimary)
            // The early return is safe for recycled holders because header holders never receive
            // task alpha or click settings.
            return
        }
        // Relies on every non-header item having been built with a task.
        val task = item.task!!
        holder.title.text = task.name
        holder.title.setTextColor(textColor)
        // Alpha and listener are set on every bind, so a recycled holder never keeps a previous
        // task's dimming or click action; a null listener leaves the row with no click action.
        holder.itemView.alpha = if (item.listener == null) 0.5f else 1f
        holder.itemView.setOnClickListener(item.listener?.let { listener -> View.OnClickListener { listener.onClick(task) } })
    }

    private companion object {
        const val HEADER = 0
        const val TASK = 1
    }
}
