/*
 * Gives the app's screens shared ad and dialog handling: a count of ad shows kept in private
 * preferences, a banner loaded into a holder view whose outcome goes to one registered listener,
 * an in-house text banner with its holder height, an interstitial, and message dialogs. onCreate
 * must run first, since it sets mSP and restores the count. The ad callbacks read the listener
 * only when they fire, so a result that arrives while none is set is dropped.
 */
package talvaria.pdf.pro

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Ads and dialogs shared by the app's screens: the banner in the ad holder, the in-house banner
 * that stands in when no ad comes, the interstitial, and showError's message dialogs.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Gets setAdHolder's banner outcome: onBannerLoaded when the ad loads, onBannerFailed when it
     * fails.
     */
    interface BannerFailListener {
        fun onBannerFailed()
        fun onBannerLoaded()
    }

    lateinit var mSP: SharedPreferences
    /**
     * Set only by setAdHolder, so setInhouseBannerHeight throws
     * UninitializedPropertyAccessException if called before it; mSP likewise until onCreate.
     */
    lateinit var mAdHolder: ViewGroup
    /**
     * Mirrors the admobShowCount preference: read in onCreate, written back on each increment.
     */
    var admobShowCount = 0
    private var mBannerListener: BannerFailListener? = null
    private var mInterstitial: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSP = getSharedPreferences("base_prefs", MODE_PRIVATE)
        admobShowCount = mSP.getInt("admobShowCount", 0)
    }

    /**
     * apply saves asynchronously, so the field is current at once while the stored value catches
     * up.
     */
    fun incrementAdmobCount() {
        admobShowCount++
        mSP.edit().putInt("admobShowCount", admobShowCount).apply()
    }

    fun setMBannerListener(listener: BannerFailListener) {
        mBannerListener = listener
    }

    /**
     * Loads the banner into holder. Whether it loads or fails is told to the banner listener.
     */
    fun setAdHolder(holder: ViewGroup) {
        mAdHolder = holder
        // A new AdView on every call; addView puts it beside any views already in the holder
        // rather than replacing them.
        val adView = AdView(this)
        adView.setAdUnitId(Constants.AD_UNIT_BANNER)
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                mBannerListener?.onBannerLoaded()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // The error code is only logged, and only when Utils.LOG_ENABLED is on.
                Utils.log("banner failed to load : $errorCode")
                mBannerListener?.onBannerFailed()
            }
        })
        holder.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * The in-house banner, shown in the ad holder when no ad could be had.
     */
    fun loadDummyAd(): View {
        val banner = TextView(this)
        banner.setText(R.string.inhouse_banner)
        banner.gravity = Gravity.CENTER
        banner.setTextColor(ContextCompat.getColor(this, R.color.banner_text))
        banner.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_background))
        return banner
    }

    fun setInhouseBannerHeight() {
        // 50 dp in pixels: at density 2.0 the holder becomes 100 px tall. requestLayout is needed
        // for the new height to be applied.
        mAdHolder.layoutParams.height = (50 * resources.displayMetrics.density).toInt()
        mAdHolder.requestLayout()
    }

    fun loadInterstitialBase() {
        // Each call replaces mInterstitial with a fresh ad, so isInterstitialLoaded reads false
        // until this one has loaded.
        val interstitial = InterstitialAd(this)
        interstitial.setAdUnitId(Constants.AD_UNIT_INTERSTITIAL)
        interstitial.loadAd(AdRequest.Builder().build())
        mInterstitial = interstitial
    }

    fun isInterstitialLoaded(): Boolean {
        return mInterstitial?.isLoaded() == true
    }

    fun showInterstitialBase() {
        // A no-op when nothing is ready, so callers need not check first.
        if (isInterstitialLoaded()) {
            mInterstitial?.show()
        }
    }

    fun showError(message: String, listener: DialogInterface.OnClickListener?) {
        MaterialAlertDialogBuilder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .show()
    }

    fun showError(message: String, listener: DialogInterface.OnClickListener?,
                  cancelListener: DialogInterface.OnCancelListener?,
                  dismissListener: DialogInterface.OnDismissListener?, cancelable: Boolean) {
        // Also lets the caller decide whether back or an outside tap may close it, and hear cancel
        // and dismiss.
        MaterialAlertDialogBuilder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setOnCancelListener(cancelListener)
            .setOnDismissListener(dismissListener)
            .setCancelable(cancelable)
            .show()
    }

    /**
     * Title and two buttons; cancelable defaults to true, so back or an outside tap closes it
     * unless false is passed.
     */
    fun showError(title: String, message: String, positive: String,
                  positiveListener: DialogInterface.OnClickListener?, negative: String,
                  negativeListener: DialogInterface.OnClickListener?, cancelable: Boolean = true) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive, positiveListener)
            .setNegativeButton(negative, negativeListener)
            .setCancelable(cancelable)
            .show()
    }
}
