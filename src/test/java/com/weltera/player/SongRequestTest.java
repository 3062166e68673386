/*
 * Drives the song request screen against the local station server from StationTestBase:
 * openSongRequest starts the app, opens the screen by menu, fills name, email and title and clicks
 * submit, and each test checks the screen and, for a blank field, the server's request log.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SongRequestTest extends StationTestBase {

    private MainActivity activity;

    /**
     * Keeps the started activity in the field for the test's lookups; the answer is not yet on
     * screen when this returns.
     */
    private void openSongRequest(String name, String email, String song) {
        activity = startApp();
        choose(activity, GlobalAppClass.MENU_ID_SONG_REQUEST);
        ((EditText) activity.findViewById(R.id.input_name_song_request)).setText(name);
        ((EditText) activity.findViewById(R.id.input_email_song_request)).setText(email);
        ((EditText) activity.findViewById(R.id.input_song_request)).setText(song);
        activity.findViewById(R.id.btn_submit_song_request).performClick();
    }

    @Test
    public void requestShowsTheStationsMessageAndComesBackWhenShownAgain() throws Exception {
        openSongRequest("Ana", "ana@example.org", "Slow River");
        assertEquals("the click doesn't wait for the station", View.VISIBLE,
                activity.findViewById(R.id.input_name_song_request).getVisibility());
        TextView label = activity.findViewById(R.id.label_song_request);
        // Polls about 100 rounds of 50 ms and gives up without failing, so a missing answer fails
        // the assertion below.
        waitUntil(() -> label.getText().toString().startsWith("Thanks"));
        // The server builds this text from the sent name and title, so both reached it.
        assertEquals("Thanks Ana, we will play Slow River soon!", label.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.input_name_song_request).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_submit_song_request).getVisibility());

        // Hiding then showing the fragment must bring the form back for another request.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SONG_REQUEST");
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_name_song_request).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_submit_song_request).getVisibility());
    }

    @Test
    public void emptyFieldShowsAlertAndSendsNothing() {
        openSongRequest("Ana", "", "Slow River");
        assertEquals(activity.getString(R.string.all_fields_required),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // server.requests logs the path and query of every request, so no song_request entry means
        // the blank field stopped the submit before sending.
        assertFalse(server.requests.stream().anyMatch(request -> request.contains("song_request")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_name_song_request).getVisibility());
    }
}
