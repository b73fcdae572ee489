// Stand-in for Google Mobile Ads (not served here): a native ad loader that gets no ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final AdListener adListener;
    /** Where served ads would go; with no ad server none arrives. */
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
    private boolean loading;

    private AdLoader(AdListener adListener, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener) {
        this.adListener = adListener;
        this.nativeAdListener = nativeAdListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /** No ad server: once the answer comes the loader is no longer loading, and the listener hears no fill. */
    public void loadAds(AdRequest request, int count) {
        loading = true;
        NoFill.post(() -> {
            loading = false;
            if (adListener != null) {
                adListener.onAdFailedToLoad(NoFill.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        private AdListener adListener;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener, nativeAdListener);
        }
    }
}
