package com.quarevan.foxboxcamera

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.TextureView
import android.widget.ImageView
import com.quarevan.foxboxcamera.ui.MainActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not a test: runs MainActivity in Robolectric as Android starts the app for a user who
 * granted the camera permissions and chose the red frame last time, then saves a picture of its
 * screen to target/screen.png and prints that path. Run by `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putInt("CONSTS_SAVED_FRAME", R.drawable.frame_red).commit()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cameraView = activity.findViewById<TextureView>(R.id.cameraView)
        val scheme = activity.findViewById<ImageView>(R.id.ivScheme)
        var steps = 0
        while ((cameraView.surfaceTexture == null || scheme.drawable == null) && steps++ < 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20) // Picasso decodes on its own thread, in real time.
        }
        // Picasso fades the frame in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        // The empty preview leaves a transparent hole, shown on black as on a device.
        val shown = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        shown.eraseColor(Color.BLACK)
        Canvas(shown).drawBitmap(screen, 0f, 0f, null)
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { shown.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file)
    }
}
