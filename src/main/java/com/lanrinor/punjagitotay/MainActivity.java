/*
 * Lists videos fetched at startup and plays the chosen one in place of the list. onCreate sends an
 * FQL query over the network on the UI thread, parses the XML reply into CustomListItem objects
 * and hands them to CustomArrayAdapter; a failed or empty reply only shows a toast. Tapping a row
 * hides the list, plays the item's url in the VideoView and shows a cancelable buffering dialog.
 * stopPlayback leads back to the list and is reached from completion, error, dialog cancel, the
 * back key and onStart.
 */
package com.lanrinor.punjagitotay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.android.Util;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends CustomActivity {

    // XML node keys
    static final String KEY_CHANNEL = "video"; // parent node
    /**
     * Child tag names read from each video element through getValue.
     */
    static final String KEY_NAME = "title";
    static final String KEY_SOURCE = "thumbnail_link";
    static final String KEY_URL = "src";
    static final String KEY_STATUS = "status";
    static final String KEY_UPDATEDTIME = "updated_time";

    CustomArrayAdapter adapter;

    private ListView listView;

    VideoView videoView;

    ProgressDialog progDailog;

    RelativeLayout relativeLayout;

    /**
     * Sent by onCreate; its selected columns include title, thumbnail_link, src and updated_time,
     * matching the tag names above.
     */
    String FQL = "SELECT vid,owner,title,description,thumbnail_link,src,src_hq,embed_html,updated_time,created_time FROM video WHERE owner=536438279718436 OR owner=271503862275";

    int buffer_fail = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setupAds looks up linearLayoutAd, so it has to follow setContentView.
        setupAds();

        listView = (ListView) findViewById(R.id.listView1);

        videoView = (VideoView) findViewById(R.id.videoView1);

        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutMain);
        // Tablets get 10 pixels of bottom padding on the main layout; other screens get none.
        if (isTablet(this)) {
            relativeLayout.setPadding(0, 0, 0, 10);
        } else {
            relativeLayout.setPadding(0, 0, 0, 0);
        }
        videoView.setVisibility(View.GONE);

        listView.setVisibility(View.VISIBLE);

        String xml = "";

        try {
            // Runs the network request on the calling thread during onCreate, so that thread is
            // allowed network access first.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
            xml = request(FQL);
            // Every "&amp;" is swapped for a marker before parsing. The marker passes through the
            // parser as plain text and is turned back into & in name, source and url below, so
            // "a&amp;b" ends as "a&b". If request returns null, this call throws and xml stays
            // null.
            xml = xml.replaceAll("&amp;", "_MNAMNA_");
        } catch (Exception expp) {
            // Any failure leaves xml empty or null, so the connection toast is shown below.
            System.out.println(expp);
        }

        if (xml == null || xml.equalsIgnoreCase("")) {
            longToast("Please check your internet connection and try again later.");
        } else {
            listView.setBackgroundColor(Color.BLACK);
            listView.setCacheColorHint(Color.BLACK);

            // getDomElement returns null on any parse error; such a reply counts as a failed one.
            Document doc = getDomElement(xml);
            if (doc == null) {
                longToast("Please check your internet connection and try again later.");
                return;
            }

            // Each video element becomes one row; a reply with none gives an empty list and no
            // toast.
            NodeList nl = doc.getElementsByTagName(KEY_CHANNEL);

            List<CustomListItem> channels = new ArrayList<CustomListItem>();

            for (int i = 0; i < nl.getLength(); i++) {

                Element e = (Element) nl.item(i);

                String name = getValue(e, KEY_NAME);
                name = name.replaceAll("_MNAMNA_", "&");

                String source = getValue(e, KEY_SOURCE);
                source = source.replaceAll("_MNAMNA_", "&");

                String url = getValue(e, KEY_URL);
                url = url.replaceAll("_MNAMNA_", "&");

                // Left empty for every item; the updated_time tag is not read here.
                String updatedTime = "";

                String status = getValue(e, KEY_STATUS);

                // A missing status element makes getValue return the empty string, so the item
                // falls back to "full" and the adapter loads source as a complete address.
                if (status == null || status == "") {
                    status = "full";
                }

                CustomListItem channel = new CustomListItem(name, source, url,
                        status, updatedTime);

                channels.add(channel);
            }

            adapter = new CustomArrayAdapter(this, R.layout.simplerow,
                    channels);

            listView.setAdapter(adapter);

            // listview on item click listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // The adapter's list order matches the ListView positions, so position picks
                    // the tapped item.
                    CustomListItem clickedItem = adapter.getItem(position);

                    listView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);

                    videoView.setVideoURI(Uri.parse(clickedItem.url));

                    MediaController mediaController = new MediaController(
                            relativeLayout.getContext());
                    videoView.setMediaController(mediaController);
                    mediaController.setAnchorView(relativeLayout);
                    if (isTablet(view.getContext())) {
                        mediaController.setPadding(0, 0, 0, 65);
                    } else {
                        mediaController.setPadding(0, 0, 0, 55);
                    }

                    relativeLayout.requestFocus();

                    // Playback starts before the buffering dialog is shown and before the
                    // listeners below are set.
                    videoView.start();

                    // Indeterminate and cancelable; cancelling it, for example with back while
                    // buffering, returns to the list.
                    progDailog = ProgressDialog.show(
                            relativeLayout.getContext(), "Please wait!",
                            "Buffering ...", true, true,
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(
                                        DialogInterface dialog) {
                                    stopPlayback();

                                }
                            });
                    // Reset the flags.
                    progDailog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    progDailog.getWindow().addFlags(WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG);

                    // Keeps the video behind the dialog from being dimmed or blurred.
                    progDailog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    progDailog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                    relativeLayout.requestFocus();

                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            // The dialog stays up until the player is prepared.
                            progDailog.dismiss();
                        }
                    });

                    videoView
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopPlayback();

                        }
                    });

                    videoView
                    .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what,
                                int extra) {
                            // On a playback error the dialog is dismissed and the list shown
                            // again; returning false reports the error as not handled by this
                            // listener.
                            progDailog.dismiss();
                            stopPlayback();
                            return false;

                        }
                    });
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs after onCreate and after every restart, so coming back to this screen
        // always shows the list with no dialog open.
        if (progDailog != null) {
            progDailog.dismiss();
        }
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public String request(String fql) throws FileNotFoundException,
    MalformedURLException, IOException {

        Bundle parameters = new Bundle();
        parameters.putString("query", fql);
        // fql is never null from onCreate, so the fql.query endpoint is the one used there; the
        // fql.api system property, when set, gives its address instead.
        String fqlapi = (fql != null) ? System.getProperty("fql.api", "https://api.facebook.com/method/fql.query")
                : "https://api.facebook.com/restserver.php";
        // Returns the reply text as is; any exception propagates to the catch in onCreate.
        return Util.openUrl(fqlapi, "GET", parameters);
    }

    public String getValue(Element item, String str) {
        // Searches all descendants and takes the first match. If the tag is missing, item(0) is
        // null and the result is the empty string.
        NodeList n = item.getElementsByTagName(str);
        return this.getElementValue(n.item(0));
    }

    /**
     * Returns the value of the first text child, or the empty string for a null, childless or
     * text-free node. CDATA sections are a separate node type and are skipped, so
     * <title>Hi</title> gives "Hi" and <title/> gives "".
     */
    public final String getElementValue(Node elem) {
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child
                        .getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Getting XML DOM element
     *
     * @param xml
     *            XML string
     * */
    public Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports it, so no external entities are loaded
        try {
            // A parser without this feature throws here; the error is ignored and parsing goes on
            // without it.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        }

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            // Any configuration, syntax or read error yields null, which onCreate reports as a
            // connection problem.
            return null;
        } catch (SAXException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return doc;
    }


    /**
     * Stops the player only when it is playing, then always swaps the video view out for the list.
     * Dismissing the buffering dialog is left to the callers.
     */
    private void stopPlayback() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a video is visible, back returns to the list and the key is consumed instead of
        // closing the activity. Other keys, and back on the list, get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && videoView.getVisibility() == View.VISIBLE) {
            progDailog.dismiss();
            stopPlayback();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void longToast(CharSequence msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the whole response one byte at a time into a buffer that starts at 50 bytes and grows,
     * then decodes it as UTF-8. A malformed address or any read error gives the empty string.
     */
    public String fetchxml(String address) {

        try {
            URL url = new URL(address);
            URLConnection connection = url.openConnection();

            connection.setRequestProperty("Accept", "application/xml");

            InputStream input = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);

            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            // Convert the Bytes read to a String.
            return new String(baf.toByteArray(), "UTF8");
        } catch (MalformedURLException e) {

            return "";
        } catch (IOException e) {

            return "";
        }

    }

}
