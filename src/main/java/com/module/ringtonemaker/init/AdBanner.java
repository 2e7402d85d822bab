/*
 * Wraps one banner ad view for one container. The constructor builds the view and starts the first
 * load, and the view is placed in the container only after a load succeeds. resume, pause and
 * destroy pass the host's lifecycle on to the ad view. destroy also empties and drops the
 * container, after which resume, pause and reload do nothing.
 */
package com.module.ringtonemaker.init;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.module.ringtonemaker.config.AppConfig;

public class AdBanner {
    private AdView adView;
    private RelativeLayout.LayoutParams layoutParams;
    private RelativeLayout container;

    public AdBanner(Context context, RelativeLayout container) {
        this.container = container;
        if (adView == null) {
            adView = new AdView(context);
            // The debug flag decides which ad unit id is requested.
            if(AppConfig.debug) {
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            } else {
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            }
            // SMART_BANNER sizes the ad to the screen width; WRAP_CONTENT with horizontal
            // centering places it within the container.
            adView.setAdSize(AdSize.SMART_BANNER);

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (AdBanner.this.container != null) {
                        // Clearing first keeps a later successful load from adding the same view
                        // again, which would throw because it already has a parent.
                        AdBanner.this.container.removeAllViews();
                        AdBanner.this.container.addView(adView, layoutParams);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }
            });
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void resume() {
        if (adView != null) {

            adView.resume();
        }
    }

    public void pause() {
        if (adView != null) {

            adView.pause();
        }
    }

    public void destroy() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (adView != null) {

            adView.destroy();
            adView = null;
        }
    }

    public void reload() {
        if (adView != null) {

            // Same view with a new request; on success, onAdLoaded puts it back into the
            // container.
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
