/*
 * An Application subclass that holds app-wide state as public fields, which the fragments reach by
 * casting the application context. On creation it builds the Urls holder, loads or creates a
 * device UUID stored in private shared preferences, and initializes OneSignal. Ten seconds later
 * it logs out of OneSignal and logs back in with that UUID as the external id. It also defines
 * permission request codes and menu item ids: fixed ids from 900 to 920, plus separate reserved
 * blocks for poll and custom entries.
 */
package com.weltera.player;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalAppClass extends Application {

    /**
     * Plain holder for one menu entry: its group, its item id, its label and its icon resource;
     * the fields are package-private and set only through the constructor.
     */
    public static class MenuItem {
        int groupId;
        int id;
        String label;
        int iconRes;

        public MenuItem(int groupId, int id, String label, int iconRes) {
            this.groupId = groupId;
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    /**
     * The tag that the fragments also pass to Log, so all their debug output can be filtered
     * together.
     */
    public final String DEBUG_TAG = "CIRRUSDEBUG";

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Request codes differ from each other and from the shoutout fragment's 200, so permission
     * results can be told apart.
     */
    public static final int LOCATION_REQUEST_CODE = 456;
    public static final int NOTIFICATION_REQUEST_CODE = 789;

    public static final int MENU_ID_HOME = 900;
    public static final int MENU_ID_SONG_HISTORY = 901;
    public static final int MENU_ID_SONG_ALERTS = 902;
    public static final int MENU_ID_SHOUTOUT = 903;
    public static final int MENU_ID_SONG_REQUEST = 904;
    public static final int MENU_ID_PODCAST = 905;
    public static final int MENU_ID_INFO_CONTACT = 906;
    public static final int MENU_ID_OTHER_STATIONS = 907;
    public static final int MENU_ID_FACEBOOK = 908;
    public static final int MENU_ID_INSTAGRAM = 909;
    public static final int MENU_ID_THREADS = 910;
    public static final int MENU_ID_TWITTER = 911;
    public static final int MENU_ID_YOUTUBE = 912;
    public static final int MENU_ID_NEWS = 913;
    public static final int MENU_ID_SPORTS = 914;
    public static final int MENU_ID_ENTERTAINMENT = 915;
    public static final int MENU_ID_ALARM_CLOCK = 916;
    public static final int MENU_ID_SLEEP_TIMER = 917;
    public static final int MENU_ID_SHARE = 918;
    public static final int MENU_ID_PRIVACY = 919;
    public static final int MENU_ID_EXIT = 920;

    /**
     * The poll block covers 21 ids, 1000 to 1020 inclusive, above the fixed menu ids and below the
     * custom block.
     */
    public static final int MENU_ID_POLLING_BLOCK_START = 1000;
    public static final int MENU_ID_POLLING_BLOCK_END = 1020;

    /**
     * The custom block covers 1000 ids, 2000 to 2999 inclusive.
     */
    public static final int MENU_ID_CUSTOM_BLOCK_START = 2000;
    public static final int MENU_ID_CUSTOM_BLOCK_END = 2999;

    public String deviceUuid;
    public String deviceType = "p";
    public String deviceOrientation = "p";
    public Boolean isInCarMode = false;
    public String authToken;
    public String playSessionId;
    public String stationInfo;
    public Boolean isInBackup = false;

    public Boolean showStationMenuFirst;

    public Boolean userIsLoggedIn = false;

    public String currentStreamMode = "";
    public String streamStartMode;
    public ArrayList<SongAlertItem> currentSongAlerts;
    public Boolean enableStream = true;
    public Long metadataUpdateOffset = 0L;
    public String initialCallSign;
    public Boolean enableAlbumArt;
    public Boolean enableShoutout;

    public String currentFilePlaying;

    public Double curLon;
    public Double curLat;
    public Boolean enableAlbumArtUnderAd = true;

    public String brandText;
    public Drawable albumArtDefaultDrawable;
    public Boolean persistSongInfo = false;
    public Boolean enableMediaRating;
    public Boolean enableAppStoreLinkShare;
    public String stationSlogan = "";
    public List<MenuItem> menuList;
    public List<Map<String, String>> customMenuItems;
    public String podcastViewTitle;
    public ArrayList<PodcastChannel> podcasts;
    public String otherStationsTitle;
    public ArrayList<Station> stations;
    public ArrayList<ListenerPoll> listenerPolls;
    public int currentPoll;
    public String callSign;
    public Double splashDisplayTime = 0.0;
    public Boolean didSendMediaRating = false;
    public Boolean isSleepTimerRunning = false;
    public Boolean enableDemographics;
    public Boolean enableSongAlerts;
    public Boolean enableSongRequest;
    public Boolean enableAccessControl;
    public Boolean podcastAutoStart = false;
    public Boolean enableCustomAlarmSound;
    public Boolean enableSleepTimer;
    public Boolean enableAlarmClock;
    public Boolean hasHostedPodcasts = false;
    public int podcastLimitAuto = 50;
    public String liveStreamMenuTitle;
    /**
     * In milliseconds; the shoutout fragment divides it by 1000 into whole seconds for its
     * recording limit.
     */
    public int shoutoutMaxDuration;

    public String songAlertsPrefix_en;
    public String songAlertsPrefix_es;

    /**
     * Color values are hex strings without a '#', which the fragments prepend before
     * Color.parseColor.
     */
    public Colors colors;
    public Advertising ads;
    /**
     * Created in onCreate, so it is null only before the application finishes starting.
     */
    public Urls urls;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(DEBUG_TAG, "GlobalAppClass onCreate");
        urls = new Urls();

        // Get device UUID from shared prefs (if saved), otherwise generate a unique UUID for this device
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing key means first launch, so a new random UUID is made once and kept for later
        // launches.
        if (prefs.getString("device_uuid", null) == null) {
            deviceUuid = UUID.randomUUID().toString();
            editor.putString("device_uuid", deviceUuid);
            // commit() writes synchronously, so the id is on disk before start-up continues.
            editor.commit();
        }
        else {
            // Later launches reuse the saved id, so the device keeps the same UUID across
            // restarts.
            deviceUuid = prefs.getString("device_uuid", null);
        }
        Log.d(DEBUG_TAG, "Getting device UUID = " + deviceUuid);

        // OneSignal initialization
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        // Must come before the delayed logout and login below, which use the initialized SDK.
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // Wait a bit before trying to log in, to give OneSignal a chance to complete its initialization
        Log.d(DEBUG_TAG, "Waiting 10s for OneSignal initialization to complete");
        // new Handler() binds to the calling thread's looper, here the main thread; after 10000 ms
        // it clears any earlier OneSignal user, then logs in with the device UUID.
        new Handler().postDelayed(() -> {OneSignal.logout(); OneSignal.login(deviceUuid);}, 10000);
    }
}
