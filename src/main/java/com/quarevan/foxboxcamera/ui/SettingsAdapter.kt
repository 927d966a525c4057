/*
 * Lists strings in one-line rows, with ArrayAdapter supplying the text, and passes the tapped
 * string to the listener.
 */
package com.quarevan.foxboxcamera.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * A row a variant; a tap on a row calls onSelected with it.
 */
class SettingsAdapter(variants: MutableList<String>, activity: Activity, private val listener: OnSettingsSelectedListener) :
    ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, variants) {

    interface OnSettingsSelectedListener {
        fun onSelected(item: String)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = super.getView(position, convertView, parent)
        // getItem is read when the tap happens, at the position the row was last drawn for.
        row.setOnClickListener { listener.onSelected(getItem(position)!!) }
        return row
    }
}
