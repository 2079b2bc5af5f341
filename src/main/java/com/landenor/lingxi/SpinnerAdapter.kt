/*
 * Array adapter for a spinner in MainActivity that only changes text colours: the closed selection
 * gets light text, and the dropdown rows get dark text. Both overrides cast the view returned by
 * the superclass to TextView, which requires each row layout to have a TextView root.
 */
package com.landenor.lingxi

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class SpinnerAdapter(activity: MainActivity, items: Array<String>) :
    ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent) as TextView
        v.setTextColor(Color.parseColor("#f1f5f9"))
        return v
    }
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent) as TextView
        v.setTextColor(Color.parseColor("#1e293b"))
        return v
    }
}
