/*
 * Binds a fixed list of Resource objects to RecyclerView rows inflated from resource_list_item.
 * The icon file is looked up by name in the assets folder through AppUtils.getLocalAsset. Picasso
 * loads it only when that file exists on disk. The title colour is set on every bind from the one
 * value given to the constructor.
 */
package com.lorvirix.axon.flask.ui.resources

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.utils.AppUtils
import com.squareup.picasso.Picasso

/**
 * One row per resource: its downloaded icon, if any, and its title in the given colour.
 */
class ResourcesAdapter(
    private val context: Context,
    private val resources: List<Resource>,
    private val titleColor: Int
) : RecyclerView.Adapter<ResourcesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.resourceIcon)
        val title: TextView = view.findViewById(R.id.resourceTitle)
    }

    /**
     * Lets a caller map a clicked position back to its Resource; an index outside the list throws.
     */
    fun getItem(position: Int) = resources[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.resource_list_item, parent, false))

    override fun getItemCount() = resources.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val resource = resources[position]
        holder.title.text = resource.title
        holder.title.setTextColor(titleColor)
        // A resource with no iconName skips the file lookup and gets an empty icon.
        val icon = resource.iconName?.let { AppUtils.getLocalAsset(context, it) }
        if (icon != null && icon.exists()) {
            Picasso.with(context).load(icon).into(holder.icon)
        } else {
            // Holders are recycled, so clearing the image stops a row without an icon from keeping
            // the previous row's picture.
            holder.icon.setImageDrawable(null)
        }
    }
}
