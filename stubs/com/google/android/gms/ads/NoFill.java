// Stand-in for Google Mobile Ads (not served here): no ad server exists, so every load ends in no fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Posts a load's no-fill answer (error code 3) to the main thread, as the real SDK answers. */
final class NoFill {
    static final int ERROR_CODE_NO_FILL = 3;

    private NoFill() {
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
