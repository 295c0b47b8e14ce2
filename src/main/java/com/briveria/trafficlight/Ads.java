/*
 * Builds one interstitial for the placement id in the string resources and gives it a listener
 * whose only action is to show the ad once it has loaded. It then starts the load. Errors, clicks,
 * impressions and dismissals are all ignored.
 */
package com.briveria.trafficlight;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * The start's interstitial from the Audience Network SDK, shown as soon as it has loaded.
 */
public class Ads {

    public static void showInterstitial(Activity activity) {
        // Every call creates a new ad object, and the listener below captures it so that it can
        // show it later.
        final InterstitialAd interstitialAd = new InterstitialAd(activity, activity.getString(R.string.ad_placement_id));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // The listener is set before loading starts, so the loaded callback always has somewhere
        // to go.
        interstitialAd.loadAd();
    }
}
