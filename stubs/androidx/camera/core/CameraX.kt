// Stand-in for CameraX (androidx.camera.core), which no registry here serves, and for the camera
// device behind it: only the members that MainActivity calls. The preview hands out an empty
// SurfaceTexture and a capture writes a plain grey JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Rational

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object CameraX {

    /**
     * Starts the use cases each time the owner starts, at once when it has started already.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, vararg useCases: UseCase) {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                useCases.forEach { it.onStart() }
            }
        })
    }
}

abstract class UseCase {
    internal open fun onStart() {}
}

class PreviewConfig(val targetAspectRatio: Rational) {
    class Builder {
        private var targetAspectRatio = Rational(3, 4)

        fun setTargetAspectRatio(aspectRatio: Rational) = apply { targetAspectRatio = aspectRatio }

        fun build() = PreviewConfig(targetAspectRatio)
    }
}

class Preview(private val config: PreviewConfig) : UseCase() {

    class PreviewOutput(val surfaceTexture: SurfaceTexture)

    fun interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    private var listener: OnPreviewOutputUpdateListener? = null

    fun setOnPreviewOutputUpdateListener(listener: OnPreviewOutputUpdateListener) {
        this.listener = listener
    }

    /** Each start hands a new SurfaceTexture, in the configured aspect ratio, to the listener. */
    override fun onStart() {
        val texture = SurfaceTexture(0)
        texture.setDefaultBufferSize(pictureWidth(config.targetAspectRatio), PICTURE_HEIGHT)
        listener?.onUpdated(PreviewOutput(texture))
    }
}

class ImageCaptureConfig(val targetAspectRatio: Rational) {
    class Builder {
        private var targetAspectRatio = Rational(3, 4)

        fun setTargetAspectRatio(aspectRatio: Rational) = apply { targetAspectRatio = aspectRatio }

        /** The stand-in captures at once in any mode. */
        fun setCaptureMode(mode: ImageCapture.CaptureMode) = this

        fun build() = ImageCaptureConfig(targetAspectRatio)
    }
}

class ImageCapture(private val config: ImageCaptureConfig) : UseCase() {

    enum class CaptureMode { MIN_LATENCY }

    enum class UseCaseError { FILE_IO_ERROR }

    interface OnImageSavedListener {
        fun onImageSaved(file: File)

        fun onError(error: UseCaseError, message: String, exc: Throwable?)
    }

    /**
     * Writes a plain frame in the configured aspect ratio to file as a JPEG, then reports on the
     * main thread: onImageSaved, or onError with FILE_IO_ERROR when the file can't be written.
     */
    fun takePicture(file: File, listener: OnImageSavedListener) {
        val picture = Bitmap.createBitmap(pictureWidth(config.targetAspectRatio), PICTURE_HEIGHT, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.GRAY)
        val main = Handler(Looper.getMainLooper())
        try {
            FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            main.post { listener.onImageSaved(file) }
        } catch (e: IOException) {
            main.post { listener.onError(UseCaseError.FILE_IO_ERROR, e.message ?: e.toString(), e) }
        }
    }
}

private const val PICTURE_HEIGHT = 640

private fun pictureWidth(aspectRatio: Rational) = PICTURE_HEIGHT * aspectRatio.numerator / aspectRatio.denominator
