// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that can't be
// reached here: only the members that MainActivity calls. Every request fills at once with a plain
// placeholder that shows the word "Ad".
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

/** The banner: loadAd fills it with the placeholder. */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        showPlaceholder(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
    }
}

/** Full screen: show() opens the placeholder, once a load; closing it calls adListener.onAdClosed(). */
class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false

    fun loadAd(request: AdRequest) {
        loaded = true
    }

    fun isLoaded() = loaded

    fun show() {
        if (!loaded) return
        loaded = false
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val ad = TextView(context)
        ad.showPlaceholder(Color.WHITE)
        ad.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(ad)
        dialog.setOnDismissListener { adListener?.onAdClosed() }
        dialog.show()
    }
}

private fun TextView.showPlaceholder(textColor: Int) {
    text = "Ad"
    gravity = Gravity.CENTER
    setTextColor(textColor)
}
