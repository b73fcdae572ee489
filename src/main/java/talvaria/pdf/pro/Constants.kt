package talvaria.pdf.pro

/**
 * Ad unit ids. These are the ad network's public sample units, which serve test ads only.
 */
object Constants {
    const val AD_UNIT_BANNER = "ca-app-pub-3940256099942544/6300978111"
    const val AD_UNIT_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
    const val AD_UNIT_NATIVE = "ca-app-pub-3940256099942544/2247696110"
    const val AD_UNIT_NATIVE_PROMO = "ca-app-pub-3940256099942544/1044960115"
}
