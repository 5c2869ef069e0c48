/*
 * Binds each CapabilityRow to an item_capability view, showing its title, note and a level label
 * in a matching colour. The row list is set at construction and never changes, so no change
 * notifications are sent.
 */
package com.beldeza.lab

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class CapabilityAdapter(
    private val rows: List<CapabilityRow>,
) : RecyclerView.Adapter<CapabilityAdapter.Holder>() {

    /**
     * The three text views are looked up once per inflated view, so rebinding while scrolling
     * avoids repeated findViewById calls.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val level: TextView = view.findViewById(R.id.level)
        val note: TextView = view.findViewById(R.id.note)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_capability, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        holder.note.text = row.note
        holder.level.text = when (row.level) {
            CapabilityRow.Level.GUARANTEED -> "Guaranteed"
            CapabilityRow.Level.BEST_EFFORT -> "Best effort"
            CapabilityRow.Level.UNSUPPORTED -> "Unsupported"
        }
        holder.level.setTextColor(
            when (row.level) {
                // These are opaque ARGB literals. toInt is needed because hex values above
                // 0x7FFFFFFF are typed as Long in Kotlin.
                CapabilityRow.Level.GUARANTEED -> 0xFF1B7F4E.toInt()
                CapabilityRow.Level.BEST_EFFORT -> 0xFFB86E00.toInt()
                CapabilityRow.Level.UNSUPPORTED -> 0xFFA33B3B.toInt()
            }
        )
    }
}
