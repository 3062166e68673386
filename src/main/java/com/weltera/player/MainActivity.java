/*
 * Loads the station configuration into the shared application object, starts the live stream,
 * shows the song history, and then swaps screens from the options menu. onCreate's order matters:
 * loadConfig fills the URLs that startPlayback and songHistoryFragment read, and
 * onCreateOptionsMenu builds the menu from the list filled here. Both XML downloads go through
 * readXml, which blocks until its request thread ends. Every screen change goes through
 * attachFragment.
 */
package com.weltera.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's start: loads the station's configuration, plays the live stream and offers the
 * screens in the action bar's menu.
 */
public class MainActivity extends AppCompatActivity {

    private GlobalAppClass appConfig;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getApplicationContext();
        appConfig.albumArtDefaultDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.album_art, null);
        // Must run before startPlayback and songHistoryFragment, which read urls.liveStream and
        // urls.playlist set here.
        loadConfig();

        // Rebuilt on each onCreate so a recreated activity doesn't double the entries;
        // onCreateOptionsMenu adds one menu entry per item, in this order.
        appConfig.menuList = new ArrayList<>();
        appConfig.menuList.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_HISTORY, getString(R.string.song_history), 0));
        appConfig.menuList.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SHOUTOUT, getString(R.string.shoutout), 0));
        appConfig.menuList.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_REQUEST, getString(R.string.song_request), 0));
        appConfig.menuList.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_OTHER_STATIONS, getString(R.string.other_stations), 0));

        startPlayback();
        // Unlike the menu's screens, this one is not put on the back stack, so Back doesn't undo
        // this first replacement.
        attachFragment(songHistoryFragment(), "FRAGMENT_SONG_HISTORY", false);
    }

    /**
     * Reads the configuration of the favorite station, or of the app's own station when no
     * favorite is stored.
     */
    private void loadConfig() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        appConfig.initialCallSign = getString(R.string.initial_call_sign);
        appConfig.authToken = getString(R.string.auth_token);
        // Each placeholder is replaced on its own and falls back to the string resource when no
        // favorite is stored. For example, favorite KBLU with token kblu-app gives
        // stationcallsign=KBLU&authtoken=kblu-app.
        String configUrl = appConfig.urls.config.toString()
                .replace("STATION_CALLSIGN", prefs.getString("favorite_station_callsign", appConfig.initialCallSign))
                .replace("YOUR_AUTH_TOKEN", prefs.getString("favorite_station_authtoken", appConfig.authToken));
        // Any failure in this block is caught and printed, and the fields assigned before it stay
        // in place; a null document from readXml fails at getDocumentElement before anything is
        // set.
        try {
            Element config = readXml(configUrl).getDocumentElement();
            appConfig.callSign = config.getAttribute("callSign");
            appConfig.playSessionId = config.getAttribute("playSessionId");
            // getAttribute returns "" for a missing attribute, and parseInt("") throws, so a
            // missing shoutoutMaxDuration stops loading here, before colors, URLs and stations.
            appConfig.shoutoutMaxDuration = Integer.parseInt(config.getAttribute("shoutoutMaxDuration"));

            // item(0) is the first colors element at any depth. With none, colors is null, and the
            // next getAttribute throws after appConfig.colors already holds a new, empty Colors.
            Element colors = (Element) config.getElementsByTagName("colors").item(0);
            appConfig.colors = new Colors();
            appConfig.colors.main = colors.getAttribute("main");
            appConfig.colors.uiText = colors.getAttribute("uiText");
            appConfig.colors.transport = colors.getAttribute("transport");
            appConfig.colors.text = colors.getAttribute("text");
            appConfig.colors.background = colors.getAttribute("background");

            Element urls = (Element) config.getElementsByTagName("urls").item(0);
            appConfig.urls.shoutout = urls.getAttribute("shoutout");
            appConfig.urls.songRequest = urls.getAttribute("songRequest");
            // Only playlist is parsed into a URL here, so a malformed playlist address throws
            // MalformedURLException and skips the remaining URLs and the stations.
            appConfig.urls.playlist = new URL(urls.getAttribute("playlist"));
            appConfig.urls.liveStream = urls.getAttribute("liveStream");
            appConfig.urls.webService = urls.getAttribute("webService");

            // Each load starts a fresh list. Station elements are found at any depth in document
            // order, so stations.get(1) is the second one; a malformed nowPlayingUrl ends the loop
            // with only the earlier stations added.
            appConfig.stations = new ArrayList<>();
            NodeList stations = config.getElementsByTagName("station");
            for (int i = 0; i < stations.getLength(); i++) {
                Element element = (Element) stations.item(i);
                Station station = new Station();
                station.slogan = element.getAttribute("slogan");
                station.callSign = element.getAttribute("callSign");
                station.authToken = element.getAttribute("authToken");
                station.nowPlayingUrl = new URL(element.getAttribute("nowPlayingUrl"));
                station.logoUrl = element.getAttribute("logoUrl");
                appConfig.stations.add(station);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches and parses an XML document on a request thread, waiting for it with join() since the
     * screen is built from it; returns null when the request fails.
     */
    private Document readXml(final String url) {
        final Document[] document = new Document[1];
        // The request runs off the main thread, where Android throws NetworkOnMainThreadException
        // for network access. The one-element array lets the lambda hand back its result, since a
        // lambda can only capture effectively final locals.
        Thread requestThread = new Thread(() -> {
            try {
                document[0] = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        requestThread.start();
        try {
            // join also makes the thread's write to document[0] visible here; if interrupted, the
            // method returns whatever is set so far, possibly null.
            requestThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return document[0];
    }

    /**
     * Downloads the playlist on each call, so choosing song history from the menu shows current
     * data; a null playlist gives an empty list rather than an error.
     */
    private ListFragment songHistoryFragment() {
        ArrayList<SongHistoryItem> songHistory = new ArrayList<>();
        Document playlist = readXml(appConfig.urls.playlist.toString());
        if (playlist != null) {
            NodeList songs = playlist.getElementsByTagName("song");
            for (int i = 0; i < songs.getLength(); i++) {
                Element song = (Element) songs.item(i);
                SongHistoryItem item = new SongHistoryItem();
                item.title = text(song, "title");
                item.artist = text(song, "artist");
                item.album = text(song, "album");
                item.playTime = text(song, "playTime");
                item.artUrl = text(song, "artUrl");
                songHistory.add(item);
            }
        }
        ListFragment fragment = new ListFragment();
        fragment.setListAdapter(new SongHistoryAdapter(this, songHistory));
        return fragment;
    }

    /**
     * Reads the first descendant with the tag, and an empty element gives "". A missing one makes
     * item(0) null, and getTextContent throws, which songHistoryFragment doesn't catch.
     */
    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }

    private void startPlayback() {
        player = new MediaPlayer();
        try {
            player.setDataSource(appConfig.urls.liveStream);
            // prepareAsync returns at once and the prepared callback starts playback, so onCreate
            // doesn't wait for the stream to buffer; only setDataSource's IOException is caught.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the live stream and releases its player.
     */
    public void stopPlayback() {
        // The null check makes repeated calls harmless; a released player can't be used again, so
        // the field is cleared.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Shows the fragment in place of the current screen, under the given tag.
     */
    public void attachFragment(Fragment fragment, String tag, boolean addToBackStack) {
        // replace removes whatever fragment sits in the content view, and with addToBackStack,
        // Back restores it. commit runs the change later on the main thread, not at once.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public void openBrowserIntent(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (GlobalAppClass.MenuItem item : appConfig.menuList) {
            menu.add(item.groupId, item.id, Menu.NONE, item.label);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Song history and other stations build a new list fragment on each choice, the latter
        // from the stations loaded at startup; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case GlobalAppClass.MENU_ID_SONG_HISTORY:
                attachFragment(songHistoryFragment(), "FRAGMENT_SONG_HISTORY", true);
                return true;
            case GlobalAppClass.MENU_ID_SHOUTOUT:
                attachFragment(new FragmentShoutout(), "FRAGMENT_SHOUTOUT", true);
                return true;
            case GlobalAppClass.MENU_ID_SONG_REQUEST:
                attachFragment(new FragmentSongRequest(), "FRAGMENT_SONG_REQUEST", true);
                return true;
            case GlobalAppClass.MENU_ID_OTHER_STATIONS:
                ListFragment fragment = new ListFragment();
                fragment.setListAdapter(new OtherStationsAdapter(this, appConfig.stations));
                attachFragment(fragment, "FRAGMENT_OTHER_STATIONS", true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
