/*
 * Tests the song history list shown at startup. It checks each row's title, artist, album and play
 * time, and the row menu: its songfacts choice loads the web service page and its link choice
 * opens a browser view intent.
 */
package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SongHistoryTest extends StationTestBase {

    private MainActivity activity;
    private ListView list;

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the first row's menu and chooses the item at that position; returns its label. */
    private String choose(int item) {
        row(0).findViewById(R.id.button_song_history_more).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, item, item);
        // Advancing the looper 200 ms lets work the choice posted, delayed work included, run
        // before the caller checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        return options.getAdapter().getItem(item).toString();
    }

    private void openSongHistory() {
        activity = startApp();
        list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SONG_HISTORY")).getListView();
    }

    @Test
    public void rowsShowTitleArtistAlbumAndPlayTime() {
        openSongHistory();
        assertEquals("Harbor Lights", text(row(0), R.id.song_history_title));
        assertEquals("The Lanterns • Night Ferry", text(row(0), R.id.song_history_artist_album));
        // Play time must be two two-digit groups joined by a colon, such as "21:05".
        assertTrue(text(row(0), R.id.song_history_playtime).matches("\\d\\d:\\d\\d"));
        // No separator is left when the album is empty.
        assertEquals("Mira Sol", text(row(1), R.id.song_history_artist_album));
    }

    @Test
    public void menuOpensTheSongsPageAndArtistLinks() throws Exception {
        openSongHistory();
        row(0).findViewById(R.id.button_song_history_more).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Six options per row; position 2 is the more-albums entry.
        assertEquals(6, options.getAdapter().getCount());
        assertEquals(activity.getString(R.string.more_albums), options.getAdapter().getItem(2));

        choose(0);
        // The hypermedia fragment's view is its WebView; the last loaded URL shows artist and
        // title encoded with %20 for spaces.
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HYPERMEDIA").getView();
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(app.urls.webService + "?action=songfacts&artist=The%20Lanterns&title=Harbor%20Lights", url);
        // Fetching the URL checks that the web service answers with the songfacts heading for this
        // song.
        try (InputStream html = new URL(url).openStream()) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Songfacts</h1><p>Harbor Lights by The Lanterns"));
        }

        // Popping the back stack returns to the song history list before its menu is opened again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        String link = choose(3);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Option 3 is an artist link: the started intent's address must match the one
        // getArtistUrls gives for the chosen label.
        assertEquals(new Util(activity).getArtistUrls("The Lanterns").get(link), browser.getDataString());
    }
}
