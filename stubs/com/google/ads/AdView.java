/*
 * Stand-in for the ad service's com.google.ads.AdView: a plain view the size of its AdSize that
 * shows a solid colour. It fetches no ad, so no listener callback ever arrives from it.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View implements Ad {
    private final AdSize adSize;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * The listener is dropped, unlike the real AdView.
     */
    public void setAdListener(AdListener listener) {
    }

    public void destroy() {
    }
}
