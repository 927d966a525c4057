// Stand-in for the Google Mobile Ads SDK's initialization package, an ad service that can't be
// reached here: only the members that MainActivity calls.
package com.google.android.gms.ads.initialization

class InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus?)
}
