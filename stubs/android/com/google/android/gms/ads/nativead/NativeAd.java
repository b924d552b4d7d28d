// Stand-in for Google Mobile Ads, which is not served here: a native ad (carries nothing).
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
