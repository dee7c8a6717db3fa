// Stand-in for the ad SDK's InterstitialAd (the SDK is not served; no ad is fetched or drawn).
// loadAd fails without a placement id and otherwise is loaded at once; show() displays the ad
// and, as if the user closed it at once, dismisses it.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * The callback runs on the caller's thread before loadAd returns, while the SDK loads over the
     * network and reports later.
     */
    public void loadAd() {
        if (placementId == null || placementId.isEmpty()) {
            listener.onError(this, new AdError("No placement id"));
            return;
        }
        loaded = true;
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * This stub never calls onLoggingImpression or onAdClicked, which the SDK does call for an ad
     * it really shows.
     */
    public void show() {
        listener.onInterstitialDisplayed(this);
        loaded = false;
        listener.onInterstitialDismissed(this);
    }
}
