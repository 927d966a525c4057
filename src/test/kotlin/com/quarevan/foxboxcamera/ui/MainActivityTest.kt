/*
 * Drives MainActivity under Robolectric by clicking its views and adapter rows, then checks
 * visibility, toasts, dialogs, broadcasts, saved preferences and the bitmap laid over the preview.
 * Each test begins with start; a test may call it twice, and the two activities share the
 * application, so a frame saved by the first is read by the second. Picasso decodes on its own
 * thread, so checks of the scheme wait through idle with a condition, while shutter and drawer
 * steps only advance the main looper.
 */
package com.quarevan.foxboxcamera.ui

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.quarevan.foxboxcamera.R
import com.quarevan.foxboxcamera.models.Frame
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One application for the whole test, so preferences and granted permissions carry over to a
     * later start.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * DCIM/Camera on external storage; a capture succeeds only once this folder exists.
     */
    private val cameraFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")

    /**
     * With granted false nothing is granted, leaving the request to the activity. Picasso takes
     * its context from its provider, so that is set up before the activity, which setup then runs
     * to resumed and visible; the trailing idle runs what it posted while starting.
     */
    private fun start(granted: Boolean = true): MainActivity {
        if (granted) shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Advances the main looper; with [until], also waits in real time (up to 10 s) for Picasso's decoding thread. */
    private fun idle(until: (() -> Boolean)? = null) {
        // Without until, the loop runs 201 rounds of 20 ms, about 4 s of looper time with no real
        // waiting; with until it stops once the condition holds or the deadline passes. Either way
        // the body runs at least once, and the real sleep gives Picasso's thread time to post its
        // result.
        val deadline = System.currentTimeMillis() + 10_000
        var steps = 0
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until != null) Thread.sleep(10)
        } while (if (until == null) steps++ < 200 else !until() && System.currentTimeMillis() < deadline)
    }

    /** Lets the drawer's slide finish: DrawerLayout moves on in computeScroll. */
    private fun MainActivity.settle() = repeat(30) {
        // 30 rounds give 600 ms of looper time, each followed by one step of the slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        findViewById<DrawerLayout>(R.id.drawer_layout).computeScroll()
    }

    private fun MainActivity.tapCategory(position: Int) {
        val list = findViewById<ListView>(R.id.lvCategories)
        // getView with no recycled view builds a fresh row carrying the adapter's click listener,
        // so performClick reaches the activity without the list being laid out.
        list.adapter.getView(position, null, list).performClick()
    }

    private fun MainActivity.tapFrame(position: Int) {
        val grid = findViewById<GridView>(R.id.gvFrames)
        // Same for the grid: the click sets the adapter's selection, then calls the activity back.
        grid.adapter.getView(position, null, grid).performClick()
    }

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** The drawable resource that Picasso laid over the preview, or null for none. */
    private fun MainActivity.scheme(): Int? {
        // An ImageView with no drawable gives null; Robolectric records the resource id each
        // bitmap was decoded from.
        val drawable = findViewById<ImageView>(R.id.ivScheme).drawable as BitmapDrawable? ?: return null
        return shadowOf(drawable.bitmap).createdFromResId
    }

    /**
     * -1 when no frame has been saved.
     */
    private fun savedFrame() = app.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("CONSTS_SAVED_FRAME", -1)

    private fun shutter(activity: MainActivity) {
        activity.findViewById<View>(R.id.icTakePicture).performClick()
        // The capture reports through the main looper, so idle lets the toast or dialog appear
        // before the caller checks.
        idle()
    }

    @Test
    fun startShowsPreviewFrameShutterDrawerButtonAndDrawerList() {
        val activity = start()
        for (id in listOf(R.id.cameraView, R.id.ivScheme, R.id.icTakePicture, R.id.framesLeftMenu, R.id.adView)) {
            assertEquals(View.VISIBLE, activity.visibility(id))
        }
        assertEquals(View.VISIBLE, activity.visibility(R.id.lvCategories))
        assertEquals(View.GONE, activity.visibility(R.id.llFrames))
        // Three rows: two frame categories and the instructions.
        assertEquals(3, activity.findViewById<ListView>(R.id.lvCategories).adapter.count)
    }

    @Test
    fun withoutPermissionsBothAreRequestedAndAGrantStartsTheCamera() {
        val activity = start(granted = false)
        // Robolectric keeps the last permission request, whose code and permissions are handed
        // back below.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertNull(activity.findViewById<TextureView>(R.id.cameraView).surfaceTexture)
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(activity.findViewById<TextureView>(R.id.cameraView).surfaceTexture != null)
    }

    @Test
    fun refusedPermissionsToastAndFinish() {
        val activity = start(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        // One denied permission out of two is enough to refuse.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun previewIsFirstChildAndRotatedAgainstTheDisplay() {
        val activity = start()
        val cameraView = activity.findViewById<TextureView>(R.id.cameraView)
        assertTrue(cameraView.surfaceTexture != null)
        // As the first child, the preview is drawn beneath the other children.
        assertEquals(cameraView, (cameraView.parent as android.view.ViewGroup).getChildAt(0))
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        cameraView.layout(0, 0, 1080, 1440)
        // Laid out at 1080x1440, the view's centre is (540, 720); at display rotation 90 the
        // expected transform is a turn by -90 degrees about that centre, compared entry by entry
        // within 0.001.
        val expected = FloatArray(9).also { Matrix().apply { postRotate(-90f, 540f, 720f) }.getValues(it) }
        val actual = FloatArray(9).also { cameraView.getTransform(null).getValues(it) }
        assertArrayEquals(expected, actual, 0.001f)
    }

    @Test
    fun shutterSavesAPhotoOnlyIntoAnExistingCameraFolder() {
        val activity = start()
        shutter(activity)
        // Without the folder the JPEG can't be written, so the capture reports an error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Photo capture failed: "))
        cameraFolder.mkdirs()
        shutter(activity)
        val photo = cameraFolder.listFiles()!!.single()
        assertTrue(photo.name.matches(Regex("\\d+\\.jpg")))
        assertEquals("Photo capture succeeded: ${photo.absolutePath}", ShadowToast.getTextOfLatestToast())
        // The last broadcast asks the media scanner to take in the new photo.
        val scan = shadowOf(app).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(photo), scan.data)
    }

    @Test
    fun interstitialShowsAfterEverySecondPhotoAndReloadsWhenClosed() {
        // Expected: interstitials after photos 2 and 4, then, with the second still open through
        // photos 5 and 6, the next one after photo 7.
        cameraFolder.mkdirs()
        val activity = start()
        shutter(activity)
        assertNull(ShadowDialog.getLatestDialog())
        shutter(activity)
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        first.dismiss()
        shutter(activity)
        shutter(activity)
        val second = ShadowDialog.getLatestDialog()
        // !== shows that the close led to a new dialog, not the old one shown again.
        assertTrue(second !== first && second.isShowing)
        // The next second photo comes while none is loaded: the first photo after the reload shows it.
        shutter(activity)
        shutter(activity)
        second.dismiss()
        shutter(activity)
        assertTrue(ShadowDialog.getLatestDialog() !== second && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun bannerIsLoaded() {
        // The banner's text reads Ad only after loadAd, so this shows the activity requested an
        // ad.
        assertEquals("Ad", start().findViewById<TextView>(R.id.adView).text)
    }

    @Test
    fun drawerButtonOpensTheDrawerAndBackClosesItThenFinishes() {
        val activity = start()
        // The drawer opens at the end side, and the button hides while it is open.
        activity.findViewById<View>(R.id.framesLeftMenu).performClick()
        activity.settle()
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.END))
        assertEquals(View.GONE, activity.visibility(R.id.framesLeftMenu))
        // Opening a category first shows that closing the drawer also returns from the grid to the
        // list.
        activity.tapCategory(0)
        activity.onBackPressed()
        activity.settle()
        assertEquals(View.VISIBLE, activity.visibility(R.id.framesLeftMenu))
        assertEquals(View.VISIBLE, activity.visibility(R.id.lvCategories))
        assertEquals(View.GONE, activity.visibility(R.id.llFrames))
        assertTrue(!activity.isFinishing)
        // With the drawer closed, back leaves the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun categoryShowsItsFramesAndBackOrTitleReturnsToTheList() {
        val activity = start()
        for (back in listOf(R.id.btnBack, R.id.btnCategoryTitle)) {
            activity.tapCategory(1)
            // Category 1 is Bright, with green and orange frames.
            assertEquals("Bright", activity.findViewById<Button>(R.id.btnCategoryTitle).text)
            assertEquals(2, activity.findViewById<GridView>(R.id.gvFrames).adapter.count)
            assertEquals(View.GONE, activity.visibility(R.id.lvCategories))
            assertEquals(View.VISIBLE, activity.visibility(R.id.llFrames))
            activity.findViewById<View>(back).performClick()
            assertEquals(View.VISIBLE, activity.visibility(R.id.lvCategories))
            assertEquals(View.GONE, activity.visibility(R.id.llFrames))
        }
    }

    @Test
    fun chosenFrameIsShownSavedHighlightedAndShownAgainOnTheNextStart() {
        val activity = start()
        activity.tapCategory(0)
        // Category 0 holds red then blue, so position 1 is blue.
        activity.tapFrame(1)
        idle { activity.scheme() != null }
        assertEquals(R.drawable.frame_blue, activity.scheme())
        assertEquals(R.drawable.frame_blue, savedFrame())
        activity.tapCategory(1)
        // Bright's grid marks nothing, since blue is not among its frames.
        assertNull((activity.findViewById<GridView>(R.id.gvFrames).adapter as FramesAdapter).currentSelectedFrame)

        // A second activity reads the saved blue frame, shows it and marks it in category 0's
        // grid.
        val next = start()
        idle { next.scheme() != null }
        assertEquals(R.drawable.frame_blue, next.scheme())
        next.tapCategory(0)
        assertEquals(Frame(R.drawable.frame_blue), (next.findViewById<GridView>(R.id.gvFrames).adapter as FramesAdapter).currentSelectedFrame)
    }

    @Test
    fun instructionsShowFaqWithoutAGridAndAreNotRestored() {
        val activity = start()
        // Category 2 has no frames: the faq image is shown and saved, yet the grid stays hidden.
        activity.tapCategory(2)
        idle { activity.scheme() != null }
        assertEquals(R.drawable.faq, activity.scheme())
        assertEquals(View.GONE, activity.visibility(R.id.llFrames))
        assertEquals(R.drawable.faq, savedFrame())
        // A new start ignores the saved faq and lays no image over the preview.
        assertNull(start().scheme())
    }
}
