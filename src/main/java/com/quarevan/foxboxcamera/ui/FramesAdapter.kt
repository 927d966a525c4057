/*
 * Shows frames as fixed-height image cells and keeps the selection itself. A tap stores the frame,
 * redraws every cell through notifyDataSetChanged so only the matching cell turns dark, then tells
 * the listener. Selection is matched by Frame equality, so a frame from another list can mark a
 * cell here.
 */
package com.quarevan.foxboxcamera.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

import com.quarevan.foxboxcamera.models.Frame

/**
 * A cell a frame, with its image; currentSelectedFrame stands on a dark background. A tap makes that
 * frame the current one and calls onFrameSelected.
 */
class FramesAdapter(private val context: Context, private val frames: List<Frame>, private val listener: OnFrameSelected) : BaseAdapter() {

    /**
     * Null marks nothing; a frame not in frames leaves every cell transparent.
     */
    var currentSelectedFrame: Frame? = null

    interface OnFrameSelected {
        fun onFrameSelected(frame: Frame)
    }

    override fun getCount() = frames.size

    override fun getItem(position: Int) = frames[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Only a new cell gets its size and padding, 160 dp high and 8 dp padding converted by
        // density, e.g. 320 and 16 px at density 2; a recycled cell keeps them.
        val cell = convertView as ImageView? ?: ImageView(context).apply {
            val density = context.resources.displayMetrics.density
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (160 * density).toInt())
            val padding = (8 * density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val frame = frames[position]
        cell.setImageResource(frame.frameResource)
        cell.setBackgroundColor(if (frame == currentSelectedFrame) Color.DKGRAY else Color.TRANSPARENT)
        cell.setOnClickListener {
            currentSelectedFrame = frame
            notifyDataSetChanged()
            listener.onFrameSelected(frame)
        }
        return cell
    }
}
