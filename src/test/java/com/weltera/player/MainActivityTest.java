/*
 * Robolectric tests of MainActivity's startup and menu. Each test starts the app through the
 * inherited startApp, then checks the shared application state, the requests the station server
 * recorded, the fragment found by tag, or the options menu.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import radio.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StationTestBase {

    @Test
    public void deviceUuidIsMadeOnceAndKept() {
        startApp();
        SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String stored = prefs.getString("device_uuid", null);
        assertNotNull(stored);
        assertEquals(stored, app.deviceUuid);

        // Clearing the field leaves the stored preference as the only source, so a second onCreate
        // must read it back instead of making a new one.
        app.deviceUuid = null;
        app.onCreate();
        assertEquals(stored, app.deviceUuid);
    }

    @Test
    public void startLoadsConfigurationPlaysStreamAndListsSongs() {
        MainActivity activity = startApp();

        // Expected values come from the server's data: column 3 of the first station row is its
        // main color, column 1 of the second its auth token.
        assertEquals("WLTR", app.callSign);
        assertFalse(app.playSessionId.isEmpty());
        assertEquals(30000, app.shoutoutMaxDuration);
        assertEquals(StationServer.STATIONS[0][3], app.colors.main);
        assertEquals(server.url("/shoutout"), app.urls.shoutout);
        assertEquals(StationServer.STATIONS.length, app.stations.size());
        assertEquals(StationServer.STATIONS[1][1], app.stations.get(1).authToken);
        assertNotNull(app.albumArtDefaultDrawable);
        // Playing shows that the async prepare finished and its callback started the player.
        assertTrue(player.isPlaying());

        ListAdapter songs = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_SONG_HISTORY")).getListAdapter();
        assertEquals(StationServer.SONGS.length, songs.getCount());
        assertEquals(StationServer.SONGS[0][0], ((SongHistoryItem) songs.getItem(0)).title);
    }

    @Test
    public void favoriteStationIsAskedForItsConfiguration() {
        // commit writes synchronously, so loadConfig sees the favorite when startApp runs.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("favorite_station_callsign", "KBLU")
                .putString("favorite_station_authtoken", "kblu-app").commit();
        startApp();

        // Both placeholders of the config URL are filled from the stored favorite.
        assertTrue(server.requests.contains("/dx/v11/config_app.cfm?stationcallsign=KBLU&authtoken=kblu-app"));
        assertEquals("KBLU", app.callSign);
    }

    @Test
    public void eachMenuItemAttachesItsScreen() {
        MainActivity activity = startApp();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());

        // Each choice replaces the previous screen, and the lookup by tag finds the one just
        // attached; choosing song history again builds a new list.
        choose(activity, GlobalAppClass.MENU_ID_SHOUTOUT);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHOUTOUT") instanceof FragmentShoutout);
        choose(activity, GlobalAppClass.MENU_ID_SONG_REQUEST);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SONG_REQUEST") instanceof FragmentSongRequest);
        choose(activity, GlobalAppClass.MENU_ID_OTHER_STATIONS);
        assertTrue(((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_OTHER_STATIONS"))
                .getListAdapter() instanceof OtherStationsAdapter);
        choose(activity, GlobalAppClass.MENU_ID_SONG_HISTORY);
        assertTrue(((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SONG_HISTORY"))
                .getListAdapter() instanceof SongHistoryAdapter);
    }
}
