package com.velvovik.testsuit

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.mediation.MediationUnit

/** A row of the unit lists: a header, or a unit with its price, state and error. */
class UnitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindHeader(title: String) {
        itemView.findViewById<TextView>(R.id.headerTitle)?.text = title
    }

    fun bindUnit(units: List<MediationUnit>, index: Int) {
        // An index past the list's end leaves the row as it was.
        val unit = units.getOrNull(index) ?: return
        itemView.findViewById<TextView>(R.id.unitName)?.text = unit.identifier
        itemView.findViewById<TextView>(R.id.unitPrice)?.text = PriceFormat.format.format(unit.cpm)
        itemView.findViewById<TextView>(R.id.unitStatus)?.text =
            if (unit.error.isEmpty()) unit.status else "${unit.status}: ${unit.error}"
    }
}
