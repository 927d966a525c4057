/*
 * Names a category and holds its frames; the instructions category holds none.
 */
package com.quarevan.foxboxcamera.models

data class Category(val name: String, val frames: MutableList<Frame>)
