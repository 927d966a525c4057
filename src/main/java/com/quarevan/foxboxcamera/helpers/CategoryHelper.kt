package com.quarevan.foxboxcamera.helpers

import android.content.Context

import com.quarevan.foxboxcamera.R
import com.quarevan.foxboxcamera.models.Category
import com.quarevan.foxboxcamera.models.Frame

object CategoryHelper {

    /**
     * The frame categories, then the instructions category, which has no frames: MainActivity
     * shows drawable/faq for it.
     */
    fun getCategoryList(context: Context): MutableList<Category> {
        return mutableListOf(
            Category(context.getString(R.string.category_classic), mutableListOf(Frame(R.drawable.frame_red), Frame(R.drawable.frame_blue))),
            Category(context.getString(R.string.category_bright), mutableListOf(Frame(R.drawable.frame_green), Frame(R.drawable.frame_orange))),
            Category(context.getString(R.string.category_instructions), mutableListOf())
        )
    }
}
