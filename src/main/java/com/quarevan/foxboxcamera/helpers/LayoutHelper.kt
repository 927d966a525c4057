package com.quarevan.foxboxcamera.helpers

import android.view.View
import android.widget.ListView

object LayoutHelper {

    /**
     * The height that all of the list's rows and the dividers between them take.
     */
    fun getListViewHeightBasedOnChildren(listView: ListView): Int {
        val adapter = listView.adapter ?: return 0
        var height = 0
        for (i in 0 until adapter.count) {
            val item = adapter.getView(i, null, listView)
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            height += item.measuredHeight
        }
        return height + listView.dividerHeight * maxOf(adapter.count - 1, 0)
    }
}
