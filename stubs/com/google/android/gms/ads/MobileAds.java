// Stand-in for Google Mobile Ads (not served here): there is no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
