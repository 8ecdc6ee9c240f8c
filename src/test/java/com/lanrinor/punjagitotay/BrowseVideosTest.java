/*
 * Runs MainActivity under Robolectric against the FqlServer started from stubs/fql, which answers
 * queries from its data folder. It checks the listed videos, the toast shown when the reply is not
 * XML, thumbnail loading, UTF-8 reading in fetchxml, and switching between the list and the
 * in-place video player. One server serves the whole class, and its query address reaches the
 * activity through the fql.api system property. That property must be set before each activity is
 * built. launch builds a fresh activity for every test and lays the list out so that its rows
 * exist as child views.
 */
package com.lanrinor.punjagitotay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import fql.FqlServer;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The screen against the FQL stand-in in stubs/fql. Run alone, it is the start command: it launches
 * MainActivity and prints the list it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseVideosTest {
    private static HttpServer server;
    private static String fqlApi;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView listView;
    private VideoView videoView;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = FqlServer.start(new File("stubs/fql"));
        fqlApi = "http://127.0.0.1:" + server.getAddress().getPort() + "/method/fql.query";
    }

    @AfterClass
    public static void stopStandIn() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void launch() {
        // This is reset before every test because aReplyThatIsNotXmlShowsTheConnectionMessage
        // repoints the property, and JUnit does not fix the order of tests.
        System.setProperty("fql.api", fqlApi);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        listView = (ListView) activity.findViewById(R.id.listView1);
        videoView = (VideoView) activity.findViewById(R.id.videoView1);
        // Without an explicit measure and layout the ListView creates no row views, so getChildAt
        // would return null in the tests below.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
    }

    @Test
    public void listsTheQueriedOwnersVideos() {
        String[] names = new String[listView.getAdapter().getCount()];
        String[] urls = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            CustomListItem item = activity.adapter.getItem(i);
            names[i] = item.name;
            urls[i] = item.url;
            System.out.println("Listed: " + item.name + "  ->  " + item.url + "  (thumbnail " + item.source + ")");
        }
        // The server emits matching rows in the order they appear in its data file. The ampersand
        // and the accented letters check that the XML escaping is undone and that the reply is
        // decoded as UTF-8.
        assertEquals(Arrays.asList("Tom & Jerry", "Crème brûlée à la maison", "Harbour at dusk"), Arrays.asList(names));
        // The server escapes & as &amp; in the XML, so this checks that the first URL comes back
        // with both of its query parameters intact.
        assertEquals(Arrays.asList("http://videos.example/101.mp4?dl=1&q=sd", "http://videos.example/102.mp4",
                "http://videos.example/104.mp4"), Arrays.asList(urls));
        // This reads the text of the rendered row view, not only the adapter's item.
        assertEquals("Tom & Jerry", ((TextView) listView.getChildAt(0).findViewById(R.id.rowTextView)).getText().toString());
    }

    @Test
    public void aReplyThatIsNotXmlShowsTheConnectionMessage() {
        // The activity now queries the thumbnail path, so the reply is either PNG bytes or the
        // plain-text 404 body, and neither is XML.
        System.setProperty("fql.api", fqlApi.replace("/method/fql.query", "/thumbs/101.png"));
        MainActivity garbled = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Please check your internet connection and try again later.", ShadowToast.getTextOfLatestToast());
        // A null adapter shows that the list was never filled after the failed parse.
        assertNull(((ListView) garbled.findViewById(R.id.listView1)).getAdapter());
    }

    @Test
    public void thumbnailsComeFromTheirSourceOrTheAssets() throws Exception {
        ImageView thumbnail = (ImageView) listView.getChildAt(1).findViewById(R.id.rowimageView);
        // The image arrives asynchronously, so the loop polls up to 100 times at 50 ms, about 5
        // seconds. Each pass idles the main looper so that a posted result gets delivered.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The bitmap keeps the 40x30 size of the served image, while the view's own width is
        // checked separately as 100.
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertEquals(100, thumbnail.getLayoutParams().width);

        // This builds a one-item adapter directly to see how a row behaves when its image file
        // cannot be found.
        CustomArrayAdapter added = new CustomArrayAdapter(activity, R.layout.simplerow, Arrays.asList(
                new CustomListItem("Local", "missing.png", "http://videos.example/1.mp4", "added", "")));
        View row = added.getView(0, null, listView);
        // When the image is not found, the row is left with no drawable rather than failing.
        assertNull(((ImageView) row.findViewById(R.id.rowimageView)).getDrawable());
    }

    @Test
    public void fetchxmlReadsTheReplyAsUtf8() throws Exception {
        // The query is URL-encoded just as the activity's requests are. Reading the reply in any
        // charset but UTF-8 would mangle the accented title.
        String xml = activity.fetchxml(fqlApi + "?query=" + URLEncoder.encode("SELECT title FROM video WHERE owner=271503862275", "UTF-8"));
        assertTrue(xml, xml.contains("<title>Crème brûlée à la maison</title>"));
    }

    private ShadowVideoView tap(int position) {
        // The position is passed as both the row position and the id.
        listView.performItemClick(listView.getChildAt(position), position, position);
        return shadowOf(videoView);
    }

    private void assertListShown() {
        // Idling first runs any work posted to the main looper before the visibility and dialog
        // state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(View.GONE, videoView.getVisibility());
        assertFalse(activity.progDailog.isShowing());
    }

    @Test
    public void tappingARowPlaysItInPlaceUntilItEnds() {
        ShadowVideoView player = tap(1);
        assertEquals(View.GONE, listView.getVisibility());
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals("http://videos.example/102.mp4", player.getVideoURIString());
        assertEquals("Buffering ...", shadowOf(activity.progDailog).getMessage().toString());
        assertTrue(activity.progDailog.isShowing());
        // A null player is enough here, since only the listener's reaction to the callback is
        // checked.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(activity.progDailog.isShowing());
        player.getOnCompletionListener().onCompletion(null);
        assertListShown();

        // Error codes 1 and 0 are arbitrary values; any error must hide the player and bring back
        // the list.
        tap(0).getOnErrorListener().onError(null, 1, 0);
        assertListShown();

        tap(0);
        // Cancelling the buffering dialog must also abandon playback and restore the list.
        activity.progDailog.cancel();
        assertListShown();
    }

    @Test
    public void backAndRestartReturnToTheList() {
        tap(0);
        // A true return means the activity consumed the back key while the player was showing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertListShown();

        tap(2);
        // A stop followed by a restart while a video is open must also return to the list.
        controller.pause().stop().restart().start();
        assertListShown();
    }
}
