package com.quarevan.foxboxcamera.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.PictureResult

/**
 * Shows the picture handed over by setPictureResult as a bitmap, at most the size given by the
 * width and height extras.
 */
class PicturePreviewActivity : AppCompatActivity() {

    companion object {
        private var pictureResult: PictureResult? = null

        fun setPictureResult(result: PictureResult?) {
            pictureResult = result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        setContentView(imageView)
        pictureResult?.toBitmap(intent.getIntExtra("width", 0), intent.getIntExtra("height", 0), object : BitmapCallback {
            override fun onBitmapReady(bitmap: Bitmap?) {
                imageView.setImageBitmap(bitmap)
            }
        })
    }
}
