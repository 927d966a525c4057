/*
 * Shows categories in the platform's one-line rows, built or reused by ArrayAdapter, and hands a
 * tapped category to the listener given at construction.
 */
package com.quarevan.foxboxcamera.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.quarevan.foxboxcamera.models.Category

/**
 * A row a category, with its name; a tap on a row calls onCategorySelected.
 */
class CategoriesAdapter(categories: MutableList<Category>, activity: Activity, private val listener: OnCategorySelected) :
    ArrayAdapter<Category>(activity, android.R.layout.simple_list_item_1, categories) {

    interface OnCategorySelected {
        fun onCategorySelected(category: Category)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The root of simple_list_item_1 is a TextView, so the cast holds; ArrayAdapter's own text
        // for the item is replaced by the category name.
        val row = super.getView(position, convertView, parent) as TextView
        val category = getItem(position)!!
        row.text = category.name
        // The listener is set on every call, so a reused row reports the category it now shows.
        row.setOnClickListener { listener.onCategorySelected(category) }
        return row
    }
}
