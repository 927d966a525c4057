package com.quarevan.foxboxcamera.models

/**
 * A frame image laid over the preview, by its drawable resource id. Two frames with one resource
 * are equal, so the frame in use is found again in a category list built anew.
 */
data class Frame(val frameResource: Int)
