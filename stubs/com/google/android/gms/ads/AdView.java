// Stand-in for Google Mobile Ads (not served here): a banner view that never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad server: the listener hears no fill. */
    public void loadAd(AdRequest request) {
        NoFill.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(NoFill.ERROR_CODE_NO_FILL);
            }
        });
    }
}
