/*
 * Runs the main camera screen. It asks for camera and storage permissions, then binds a CameraX
 * preview and a still-capture use case to the activity lifecycle, draws the preview into
 * cameraView and writes each shot as a timestamped JPEG under the public DCIM/Camera folder. A
 * drawer on the end side lists categories from CategoryHelper. Choosing a category swaps that list
 * for a grid of its frames, and choosing a frame loads it into ivScheme and stores its resource id
 * so the next onStart can restore it. Drawer listeners are added in onStart and removed in onStop,
 * so the two calls must stay paired.
 */
package com.quarevan.foxboxcamera.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Matrix
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.CameraX
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LifecycleOwner

import com.quarevan.foxboxcamera.R
import com.quarevan.foxboxcamera.helpers.CategoryHelper
import com.quarevan.foxboxcamera.helpers.LayoutHelper
import com.quarevan.foxboxcamera.models.Category
import com.quarevan.foxboxcamera.models.Frame
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

/**
 * Implements LifecycleOwner so that startCamera can pass the activity itself to
 * CameraX.bindToLifecycle.
 */
class MainActivity : AppCompatActivity(), LifecycleOwner {

    /**
     * Reloaded after every close, so an ad can be ready again for the next photo threshold.
     */
    private lateinit var mInterstitialAd: InterstitialAd;
    internal lateinit var mDrawerToggle: ActionBarDrawerToggle;
    protected lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerListener: DrawerLayout.DrawerListener
    /**
     * Stays null until showFrame runs. onStart restores the saved frame only while it is still
     * null.
     */
    private var selectedFrame: Frame? = null;
    /**
     * Counts photos saved since the last interstitial. It is reset to 0 only when the ad is
     * actually shown.
     */
    var numberOfPhoto = 0;
    /**
     * Key in the "default" shared preferences under which the chosen frame's frameResource int is
     * stored.
     */
    private val CONSTS_SAVED_FRAME = "CONSTS_SAVED_FRAME"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Until startCamera runs, a tap goes to capturePicture. startCamera later sets a new click
        // listener on the same button, and that listener replaces this one.
        findViewById<ImageButton>(R.id.icTakePicture).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                capturePicture()
            }

        })

        if (allPermissionsGranted()) {
            // post defers startCamera until cameraView is attached, so updateTransform can read
            // its size and display.
            cameraView.post { startCamera() }
        } else {
            // The outcome arrives in onRequestPermissionsResult, which either starts the camera or
            // closes the activity.
            ActivityCompat.requestPermissions(
                this,
                REQUIRED_PERMISSIONS,
                REQUEST_CODE_PERMISSIONS
            )
        }

        // Re-applies the rotation correction whenever the view's bounds change, for example after
        // a relayout.
        cameraView.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                updateTransform()
            }
        })

        // The completion callback is empty, and the banner request below is sent without waiting
        // for initialization to finish.
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus?) {}
        })
        findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())

        mInterstitialAd = InterstitialAd(this);
        mInterstitialAd.adUnitId = getString(R.string.ad_full_screen__id);
        mInterstitialAd.loadAd(AdRequest.Builder().build());
        // Requesting a new ad on close is what lets isLoaded become true again for the next
        // threshold in onImageSaved.
        mInterstitialAd.adListener = object : AdListener () {
            override fun onAdClosed() {
                super.onAdClosed()
                mInterstitialAd.loadAd(AdRequest.Builder().build());
            }
        };
    }

    override fun onStart() {
        super.onStart()

        // The drawer is set up here rather than in onCreate, so every start builds a fresh toggle
        // and listener, and onStop removes both.
        mDrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout);
        mDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, findToolbar(), R.string.drawer_open, R.string.drawer_close);
        // Every start begins with the category list visible and the frame grid hidden.
        findViewById<ListView>(R.id.lvCategories).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llFrames).visibility = View.GONE

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerListener = object: DrawerLayout.DrawerListener{
            override fun onDrawerStateChanged(newState: Int) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            // Closing the drawer resets it to the category level, so it reopens at the top, and
            // shows the menu icon again.
            override fun onDrawerClosed(drawerView: View) {
                findViewById<ImageView>(R.id.framesLeftMenu).visibility = View.VISIBLE
                findViewById<ListView>(R.id.lvCategories).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFrames).visibility = View.GONE
            }

            override fun onDrawerOpened(drawerView: View) {
                findViewById<ImageView>(R.id.framesLeftMenu).visibility = View.GONE
            }

        };
        mDrawerLayout.addDrawerListener(mDrawerListener);
        mDrawerToggle.syncState();

        // The toolbar becomes the action bar only to host the toggle and is hidden at once. The
        // drawer opens through framesLeftMenu instead.
        setSupportActionBar(findToolbar());
        getSupportActionBar()?.hide();

        findViewById<ImageView>(R.id.framesLeftMenu).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The check keeps a tap from re-opening a drawer that is already open.
                if(!mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.openDrawer(Gravity.END);
                }
            }
        })

        val categories = CategoryHelper.getCategoryList(this)

        // Restore the last chosen frame on first start
        if(selectedFrame == null){
            // Returns null when nothing was stored or when no category lists the stored id any
            // more. In that case ivScheme is left as it is.
            val frame = getSavedFrame(categories)
            if(frame != null){
                showFrame(frame)
            }
        }
        
        // The instructions category is recognised only by its name matching the string resource.
        // It shows the faq drawable directly instead of a grid. Because showFrame also persists
        // that id, a later restore finds it only if some category lists a frame with the same
        // resource.
        findViewById<ListView>(R.id.lvCategories).adapter = CategoriesAdapter(categories, this, object : CategoriesAdapter.OnCategorySelected{
            override fun onCategorySelected(category: Category) {
                Log.d("Category", "Selected category: ${category.name}")
                if(category.name == getString(R.string.category_instructions)){
                    showFrame(Frame(R.drawable.faq))
                }else{
                    showCategoryFrames(category)
                }
            }

        })
    }

    /**
     * Scans categories and their frames in list order and returns the first frame whose
     * frameResource equals the stored id. If two categories hold the same resource, the earlier
     * category wins. The default of -1 means nothing was saved.
     */
    private fun getSavedFrame(categories: MutableList<Category>): Frame? {
        val sharedPreference = this.getSharedPreferences("default", MODE_PRIVATE)
        val resource = sharedPreference.getInt(CONSTS_SAVED_FRAME, -1)
        if(resource == -1){
            return null;
        }
        for(category in categories){
            for(frame in category.frames){
                if(frame.frameResource == resource){
                    return frame
                }
            }
        }
        return null
    }

    /**
     * Both the title button and the back button return to the category list. Their listeners and
     * the grid adapter are replaced on each call.
     */
    private fun showCategoryFrames(category: Category){
        findViewById<Button>(R.id.btnCategoryTitle).text = category.name
        findViewById<Button>(R.id.btnCategoryTitle).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                showCategories()
            }
        })
        findViewById<Button>(R.id.btnBack).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                showCategories()
            }
        })
        val adapter = FramesAdapter(this, category.frames, object : FramesAdapter.OnFrameSelected{
            override fun onFrameSelected(frame: Frame) {
                showFrame(frame)
            }
        })
        // When selectedFrame is null or belongs to another category, no frame is marked as current
        // in the grid.
        if(category.frames.contains(selectedFrame)){
            adapter.currentSelectedFrame = selectedFrame
        }
        findViewById<GridView>(R.id.gvFrames).adapter = adapter
        findViewById<ListView>(R.id.lvCategories).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llFrames).visibility = View.VISIBLE
    }

    private fun showCategories(){
        findViewById<ListView>(R.id.lvCategories).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llFrames).visibility = View.GONE
    }

    /**
     * Picasso loads the image asynchronously, while selectedFrame and the stored preference are
     * updated immediately.
     */
    private fun showFrame(frame: Frame){
        Picasso.get().load(frame.frameResource).into(findViewById<ImageView>(R.id.ivScheme))
        selectedFrame = frame
        saveSelectedFrame(frame);
    }

    /**
     * A null frame is ignored. apply() writes the value in the background without blocking.
     */
    private fun saveSelectedFrame(selectedFrameForSave: Frame?){
        if(selectedFrameForSave != null){
            this.getSharedPreferences("default", MODE_PRIVATE)
                .edit().putInt(CONSTS_SAVED_FRAME, selectedFrameForSave.frameResource).apply()
        }
    }

    protected override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState);
        // This relies on onStart having run before onPostCreate. Otherwise reading the lateinit
        // toggle would throw.
        mDrawerToggle.syncState();
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * While the drawer is open, back only closes it. Otherwise the activity finishes.
     */
    override fun onBackPressed() {
        if(mDrawerLayout.isDrawerOpen(Gravity.END)){
            mDrawerLayout.closeDrawer(Gravity.END);
        }else {
            finish()
        }
    }

    /**
     * Locking the drawer closed blocks swiping it open. The toolbar's navigation click then calls
     * onSupportNavigateUp instead of toggling the drawer.
     */
    protected fun setDrawerState(isEnabled: Boolean) {
        if (isEnabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                mDrawerToggle.syncState();
            }

        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mDrawerToggle.setToolbarNavigationClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onSupportNavigateUp();
                    }

                });
                mDrawerToggle.syncState();
            }
        }
    }

    private fun findToolbar() : Toolbar {
        return findViewById<Toolbar>(R.id.my_toolbar)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Builds a popup listing variants. Picking one writes it into tvLabel and dismisses the popup.
     */
    private fun showPopup(ibButton: ImageButton, tvLabel: TextView, variants: MutableList<String>){
        val popUp: PopupWindow = PopupWindow(this)
        val view = LayoutInflater.from(this).inflate(R.layout.drop_down_settings, null)
        val lvPicker = view.findViewById<ListView>(R.id.lvPicker)

        lvPicker.adapter = SettingsAdapter(variants, this, object : SettingsAdapter.OnSettingsSelectedListener{
            override fun onSelected(item: String) {
                Log.d("Test", "Selected: $item")
                tvLabel.text = item
                if(popUp != null && popUp.isShowing()){
                    popUp.dismiss()
                }
            }

        })
        popUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        popUp.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        popUp.setOutsideTouchable(true)
        popUp.setBackgroundDrawable(null)
        popUp.setContentView(view)

        // Receives the button's absolute screen x and y.
        val location = IntArray(2)
        ibButton.getLocationOnScreen(location)

        // Place the dropdown right above the button
        val y = location[1] - LayoutHelper.getListViewHeightBasedOnChildren(lvPicker)
        // y is the button's top minus the list's measured height. For example, a button at y 1500
        // and a list 400 px tall put the popup's top at 1100, so its bottom meets the button.
        Log.d("test", "Absolute y : ${location[1]}, dropdown height: ${LayoutHelper.getListViewHeightBasedOnChildren(lvPicker)}, result y: $y")

        // NO_GRAVITY makes x and y offsets from the screen's top-left. The popup sits 10 px left of
        // the button.
        popUp.showAtLocation(ibButton, Gravity.NO_GRAVITY, location[0] - 10, y);

    }

    private fun capturePicture(){

    }

    /**
     * mCaptureTime is 0 unless something sets it, so the delay extra usually comes out as 300 ms:
     * now minus (now - 300). The result goes to PicturePreviewActivity through a static setter,
     * while the intent carries only the delay and cameraView's size. The reset to 0 after the call
     * prepares the next capture.
     */
    private fun onPicture(result: PictureResult) {
        val now = System.currentTimeMillis()
        if (mCaptureTime == 0L) mCaptureTime = now - 300
        PicturePreviewActivity.setPictureResult(result)
        var intent = Intent(this, PicturePreviewActivity::class.java);
        intent.putExtra("delay", now - mCaptureTime);
        intent.putExtra("width", cameraView.width);
        intent.putExtra("height", cameraView.height);
        this.startActivity(intent);
        mCaptureTime = 0
    }

    private fun onVideo(result: VideoResult) {

    }

    override fun onPause() {
        super.onPause()
    }

    // onStart adds both drawer listeners again.
    override fun onStop() {
        super.onStop()
        // Without these removals, each restart would stack another toggle and listener on the same
        // drawer.
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
        mDrawerLayout.removeDrawerListener(mDrawerListener);
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun onOpened(options: CameraOptions) { }

    /**
     * The important flag chooses a long toast over a short one.
     */
    private fun message(content: String, important: Boolean) {
        Toast.makeText(this, content, if (important) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
            .show()
    }

    private fun message(resource: Int?, important: Boolean) {
        // A null resource throws a NullPointerException at the !! operator.
        message(getString(resource!!), important)
    }

    private var mCaptureTime: Long = 0

    private val REQUEST_CODE_PERMISSIONS = 10
    /**
     * Both permissions must be granted. allPermissionsGranted returns false if either is missing.
     */
    private val REQUIRED_PERMISSIONS = arrayOf("android.permission.CAMERA","android.permission.WRITE_EXTERNAL_STORAGE")


    /**
     * Other request codes are ignored. If any required permission is missing, a toast is shown and
     * the activity closes.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            if (requestCode == REQUEST_CODE_PERMISSIONS) {
                if (allPermissionsGranted()) {
                    cameraView.post { startCamera() }
                } else {
                    Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The preview targets a 3:4 ratio and captures target 4:5. bindToLifecycle lets CameraX start
     * and stop both use cases with the activity.
     */
    private fun startCamera() {
        val previewConfig = PreviewConfig.Builder().apply {
            setTargetAspectRatio(Rational(3, 4))
        }.build()

        val preview = Preview(previewConfig)

        // Re-attach the TextureView so that it picks up the new surface
        preview.setOnPreviewOutputUpdateListener {
            val parent = cameraView.getParent() as ViewGroup
            parent.removeView(cameraView)
            // Re-inserting at index 0 keeps cameraView as the parent's first child, so sibling
            // views still draw over it.
            parent.addView(cameraView,0)
            cameraView.setSurfaceTexture(it.surfaceTexture)
            updateTransform()
        }


        val imageCaptureConfig = ImageCaptureConfig.Builder().apply {
            setTargetAspectRatio(Rational(4, 5))
            // MIN_LATENCY asks CameraX to favour capture speed over image quality.
            setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
        }.build()

        val imageCapture = ImageCapture(imageCaptureConfig)
        findViewById<ImageButton>(R.id.icTakePicture).setOnClickListener {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            // Each file is named after the current time in milliseconds. Two shots in the same
            // millisecond would share a name.
            val file = File(dir, "${System.currentTimeMillis()}.jpg")
            imageCapture.takePicture(file, object : ImageCapture.OnImageSavedListener {
                override fun onError(
                    error: ImageCapture.UseCaseError,
                    message: String,
                    exc: Throwable?
                ) {
                    val msg = "Photo capture failed: $message"
                    Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
                    Log.e("CameraXApp", msg)
                    exc?.printStackTrace()
                }

                override fun onImageSaved(file: File) {
                    // MediaPlayer.create can return null, hence the safe calls. The player
                    // releases itself once the shutter sound finishes.
                    var mp: MediaPlayer? = MediaPlayer.create(this@MainActivity, R.raw.shutter)
                    mp?.setOnCompletionListener(object: MediaPlayer.OnCompletionListener {
                        override fun onCompletion(player: MediaPlayer?) {
                            mp?.release();
                            mp = null;
                        }
                    })
                    mp?.start()

                    val msg = "Photo capture succeeded: ${file.absolutePath}"
                    Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
                    galleryAddPic(file.absolutePath)
                    // Show an interstitial after every second photo
                    numberOfPhoto+= 1;
                    // If the ad is not loaded yet, the counter keeps growing. For example, after
                    // three photos with no ad ready, the ad shows on the first save after it
                    // loads, and then the count resets to 0.
                    if(mInterstitialAd.isLoaded() && numberOfPhoto >= 2){
                        numberOfPhoto = 0;
                        mInterstitialAd.show();
                    }else{
                        Log.d("TAG", "The interstitial wasn't loaded yet or fewer than two photos were taken")
                    }
                    Log.d("CameraXApp", msg)
                }

            })
        }
        CameraX.bindToLifecycle(this, preview, imageCapture)
    }
        /**
         * Broadcasts a media scan request for the file, so the saved photo gets indexed by the
         * media store and appears in gallery apps.
         */
        fun galleryAddPic(currentPhotoPath: String) {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaIntent ->
            val f = File(currentPhotoPath)
            mediaIntent.data = Uri.fromFile(f)
            sendBroadcast(mediaIntent)
        }
    }

    /**
     * Counter-rotates the TextureView content about its centre by the display rotation. For
     * example, ROTATION_90 on a 1080×1440 view rotates by -90 degrees around (540, 720). An
     * unrecognised rotation value returns early and leaves the current transform in place.
     */
    private fun updateTransform() {
        val matrix = Matrix()
        val centerX = cameraView.width / 2f
        val centerY = cameraView.height / 2f
        val rotationDegrees = when(cameraView.display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> return
        }
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        cameraView.setTransform(matrix)
    }

}
