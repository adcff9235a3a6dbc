package com.lorvirix.axon.flask.ui.languageselection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.toLocale

class LanguageAdapter(val languages: List<String>,
                      val currentLocaleSelected: String?,
                      val localeChangeListener: (String) -> Unit) :
    RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
    val layoutInflater = LayoutInflater.from(parent.context)
    val view = layoutInflater.inflate(R.layout.language_item_row, parent, false)
    return LanguageViewHolder(view)
  }

  override fun getItemCount(): Int {
    return languages.size
  }

  /**
   * Tracks the tapped row. It survives rebinds because notifyDataSetChanged() redraws every row
   * from these fields.
   */
  var selectedPosition = RecyclerView.NO_POSITION
  var initialPosition = RecyclerView.NO_POSITION
  /**
   * Set on each bind of the current locale's row until a row is tapped. It is never cleared.
   */
  var savedInitialPosition = RecyclerView.NO_POSITION

  override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
    holder.bind(languages[position], localeChangeListener, position)
  }

  inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val languageInDefaultLocaleView: TextView = view.findViewById(R.id.languageInDefaultLocale)
    val languageView: TextView = view.findViewById(R.id.language)
    val checkmarkView: ImageView = view.findViewById(R.id.checkmark)

    fun bind(languageCode: String, changeListener: (String) -> Unit, position: Int) {
      val locale = languageCode.toLocale()
      languageInDefaultLocaleView.text = locale.displayName.capitalize()
      languageView.text = locale.getDisplayName(locale).capitalize()


      // The current locale is pre-checked until a row is tapped
      if (currentLocaleSelected != null && languageCode == currentLocaleSelected && selectedPosition == RecyclerView.NO_POSITION) {
        initialPosition = position
        savedInitialPosition  = position
      } else {
        // -1 equals RecyclerView.NO_POSITION, so once a row is tapped only selectedPosition decides
        // the checkmark.
        initialPosition = -1
      }

      // A row is checked if it was tapped, or if it is the current locale and no row was tapped.
      if (position == selectedPosition || initialPosition != RecyclerView.NO_POSITION) {
        checkmarkView.visibility = View.VISIBLE
      } else {
        checkmarkView.visibility = View.GONE
      }

      itemView.setOnClickListener {
        selectedPosition = adapterPosition
        changeListener(languageCode)
        // Rebinds all rows so the previously checked row loses its checkmark.
        notifyDataSetChanged()
      }
    }
  }

}
