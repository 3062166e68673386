package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.util.function.BooleanSupplier;

import radio.StationServer;

/**
 * Starts the stand-in station server and points the app at it, as the start does; the speaker is
 * Robolectric's MediaPlayer, which is told about each station's live stream.
 */
public abstract class StationTestBase {

    protected StationServer server;
    protected GlobalAppClass app;
    /** The last MediaPlayer the app made. */
    protected MediaPlayer player;

    @Before
    public void startStationServer() throws Exception {
        // Each test gets a new server on a new free port, so the config address is rewritten each
        // time.
        server = StationServer.start();
        app = (GlobalAppClass) RuntimeEnvironment.getApplication();
        // The same path and markers as the station's config address, on this machine.
        app.urls.config = new URL(server.url(app.urls.config.getFile()));
        // ShadowMediaPlayer rejects a data source it has no MediaInfo for. Each live stream is
        // given one hour (3600000 ms) and no preparation delay.
        for (String[] station : StationServer.STATIONS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/live/" + station[0])),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        // This stays null until the app creates a MediaPlayer.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @After
    public void stopStationServer() {
        // Frees the port and the server thread before the next test starts its own.
        server.stop();
    }

    protected MainActivity startApp() {
        // setupActivity takes the activity through create, start, resume and visible. The idle
        // then runs whatever those steps posted.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Runs the UI thread's queue until what a request thread hands back has arrived. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 tries of 50 ms, about 5 seconds. It returns without failing when time runs
        // out, so callers must assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    protected void choose(MainActivity activity, int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        // Runs whatever the menu click posted to the main looper before the caller looks at views.
        shadowOf(getMainLooper()).idle();
    }
}
