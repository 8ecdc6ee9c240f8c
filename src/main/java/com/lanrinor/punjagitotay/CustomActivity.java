/*
 * Keeps the lock screen off while this screen is visible and can place one banner ad into a
 * LinearLayout with id linearLayoutAd. setupAds must run after a layout holding that container has
 * been set. The ad listener callbacks then flip isLoaded, which decides whether the next setupAds
 * call builds a new banner. onDestroy releases the banner, and isTablet and isNetworkAvailable are
 * helpers for subclasses and other callers.
 */
package com.lanrinor.punjagitotay;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class CustomActivity extends Activity implements AdListener {

    private AdView adView;
    /**
     * True only between a received or presented ad and the next failure, dismissal or
     * leave-application callback.
     */
    private boolean isLoaded = false;
    private KeyguardManager.KeyguardLock kl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //Below is to dismiss the keyguard
        KeyguardManager km =(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // The lock screen stays off while this screen is shown; onStop gives it back and
        // onRestart takes it away again.
        kl = km.newKeyguardLock("keyguard");
        kl.disableKeyguard();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        kl.disableKeyguard();
    }

    @Override
    public void onStop() {
        kl.reenableKeyguard();
        super.onStop();
    }

    /**
     * True only when there is an active network that reports both available and connected; with no
     * active network the first check already yields false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected());
    }

    public void setupAds() {
        // Builds a banner when none exists yet or the last one is not marked loaded. Tablets get
        // the IAB size and other screens the standard banner.
        if (isLoaded == false || adView == null) {
            if (isTablet(this)) {
                adView = new AdView(this, AdSize.IAB_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            } else {
                adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            }
            LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAd);
            layout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            AdRequest adRequest = new AdRequest();
            adView.loadAd(adRequest);
            adView.setAdListener(this);
        }

    }

    @Override
    public void onReceiveAd(Ad ad) {
        isLoaded = true;

    }

    @Override
    public void onPresentScreen(Ad ad) {
        isLoaded = true;

    }


    @Override
    public void onLeaveApplication(Ad ad) {
        isLoaded = false;

    }


    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        isLoaded = false;
    }



    @Override
    public void onDismissScreen(Ad ad) {
        isLoaded = false;

    }


    @Override
    public void onDestroy() {
        if (adView != null) {
            // Ad resources are released before the activity itself is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Masks out the size bits of screenLayout and compares them with the large class. Large and
     * xlarge screens count as tablets; small and normal do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
