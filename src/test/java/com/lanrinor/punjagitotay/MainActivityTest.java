/*
 * Starts MainActivity under Robolectric with fql.api pointing at a loopback port that nothing
 * listens on, so every FQL request fails to connect. The tests check the failure toast, the banner
 * width and bottom padding per screen size, and the keyguard being disabled only while the screen
 * is visible. They also cover the banner being rebuilt after an ad failure, the network check,
 * fetchxml on unusable addresses and the options menu. Banner sizes come from the AdView in stubs,
 * which measures itself as its AdSize in dp times the screen density.
 */
package com.lanrinor.punjagitotay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Starting the screen with no FQL service to answer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Binding to port 0 takes a free port, and closing the socket leaves it free, so a connection
     * to it is refused. Another process could grab the port in between, but that is unlikely.
     */
    static String closedAddress() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Before
    public void pointAtNothing() throws Exception {
        // System properties persist across tests in the same JVM, so each test sets its own
        // address.
        System.setProperty("fql.api", closedAddress() + "/method/fql.query");
    }

    @Test
    public void noConnectionShowsToastAndBanner() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Please check your internet connection and try again later.",
                ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) activity.findViewById(R.id.listView1)).getAdapter());
        // 320 is the BANNER width in dp at Robolectric's default density of 1.0, and a normal
        // screen gets no bottom padding.
        assertBanner(activity, 320, 0);
    }

    @Test
    public void lockScreenIsOffOnlyWhileTheScreenIsShown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        KeyguardManager keyguard = (KeyguardManager) controller.get().getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = keyguard.newKeyguardLock("any");
        // A disabled lock means the activity has turned the keyguard off while it is shown.
        // Pausing and stopping turns it back on, and restarting turns it off again.
        assertFalse(shadowOf(lock).isEnabled());
        controller.pause().stop();
        assertTrue(shadowOf(lock).isEnabled());
        controller.restart().start().resume();
        assertFalse(shadowOf(lock).isEnabled());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenGetsTheWideBannerAndPadding() {
        assertBanner(Robolectric.setupActivity(MainActivity.class), 468, 10);
    }

    private static void assertBanner(MainActivity activity, int width, int padding) {
        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.linearLayoutAd);
        assertEquals(1, ads.getChildCount());
        View banner = ads.getChildAt(0);
        assertTrue(banner instanceof AdView);
        // The measure specs do not matter, because the AdView measures itself from its AdSize
        // alone.
        banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(width, banner.getMeasuredWidth());
        assertEquals(padding, activity.findViewById(R.id.relativeLayoutMain).getPaddingBottom());
    }

    @Test
    public void bannerIsRebuiltOnlyWhenNoAdIsLoaded() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.linearLayoutAd);
        // Once an ad has been received, setupAds adds no second banner. After a failure it adds
        // one, taking the count from 1 to 2.
        activity.onReceiveAd(null);
        activity.setupAds();
        assertEquals(1, ads.getChildCount());
        activity.onFailedToReceiveAd(null, AdRequest.ErrorCode.NO_FILL);
        activity.setupAds();
        assertEquals(2, ads.getChildCount());
    }

    @Test
    public void networkIsAvailableOnlyWhenConnected() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The arguments are the detailed state, the network type, subtype 0, availability true and
        // the coarse state.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(activity.isNetworkAvailable());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(activity.isNetworkAvailable());
        // With no active network at all the check must return false rather than throw.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkAvailable());
    }

    @Test
    public void fetchxmlGivesEmptyForBadOrSilentAddresses() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Both a malformed URL and a refused connection must yield an empty string rather than an
        // exception.
        assertEquals("", activity.fetchxml("not an address"));
        assertEquals("", activity.fetchxml(closedAddress() + "/feed.xml"));
    }

    @Test
    public void optionsMenuHoldsSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
    }
}
