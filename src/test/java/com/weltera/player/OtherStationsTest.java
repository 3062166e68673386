/*
 * Tests the other-stations list opened from the menu. Each row is built through the adapter and
 * checked for its slogan and now-playing text, and the star button is checked to keep at most one
 * favorite station in preferences.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import radio.StationServer;

@RunWith(RobolectricTestRunner.class)
public class OtherStationsTest extends StationTestBase {

    private ListView list;

    /**
     * Passing null as convertView builds a new view each call, so a row read after a click shows
     * the adapter's current state.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void openOtherStations() {
        MainActivity activity = startApp();
        choose(activity, GlobalAppClass.MENU_ID_OTHER_STATIONS);
        list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_OTHER_STATIONS")).getListView();
    }

    @Test
    public void rowsShowSloganAndNowPlaying() {
        openOtherStations();
        assertEquals(StationServer.STATIONS.length, list.getAdapter().getCount());
        assertEquals(StationServer.STATIONS[0][2], text(row(0), R.id.station_slogan));
        // Now-playing text is the song title, " - ", then the artist.
        assertEquals("Harbor Lights - The Lanterns", text(row(0), R.id.station_nowplaying));
        assertEquals("Paper Planes Home - Mira Sol", text(row(1), R.id.station_nowplaying));
        // The third station is on air live: its program type isn't PGM.
        assertEquals(app.getString(R.string.live_stream), text(row(2), R.id.station_nowplaying));
    }

    @Test
    public void starKeepsOneFavoriteStation() {
        openOtherStations();
        SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Starring the second row stores its index 1 with its call sign and auth token, shows an
        // alert, and fills only that row's star.
        row(1).findViewById(R.id.favorite_station).performClick();
        assertEquals(1, prefs.getInt("favorite_station", -1));
        assertEquals("KBLU", prefs.getString("favorite_station_callsign", null));
        assertEquals("kblu-app", prefs.getString("favorite_station_authtoken", null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // getCreatedFromResId names the drawable resource a background was loaded from, which is
        // how the star's state is read.
        assertEquals(R.drawable.star_filled, shadowOf(row(1).findViewById(R.id.favorite_station).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.star_empty, shadowOf(row(0).findViewById(R.id.favorite_station).getBackground()).getCreatedFromResId());

        // A second click on the same star removes all three keys; the -1 default shows the index
        // is gone.
        row(1).findViewById(R.id.favorite_station).performClick();
        assertEquals(-1, prefs.getInt("favorite_station", -1));
        assertFalse(prefs.contains("favorite_station_callsign"));
        assertFalse(prefs.contains("favorite_station_authtoken"));
    }
}
