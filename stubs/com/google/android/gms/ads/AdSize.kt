// Stand-in for the Google Mobile Ads SDK's ad size: an ad service isn't rebuilt here.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}
