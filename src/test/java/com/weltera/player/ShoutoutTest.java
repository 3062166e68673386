/*
 * Robolectric tests of the shoutout screen: recording and playing a clip, uploading it with a
 * name, deleting it, permission answers, and leaving the screen. The record button's icon shows
 * the state: mic with no clip, pause_circle while recording or playing, play_circle when a clip is
 * ready. Each click idles the main looper so posted work runs. Timer checks sleep real time first,
 * since the timer ticks once a second, and clip() puts the bytes a recording would leave.
 */
package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShoutoutTest extends StationTestBase {

    private MainActivity activity;
    private ImageButton record;

    private void openShoutout() {
        activity = startApp();
        choose(activity, GlobalAppClass.MENU_ID_SHOUTOUT);
        record = activity.findViewById(R.id.btn_record_shoutout);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private int recordIcon() {
        return shadowOf(record.getDrawable()).getCreatedFromResId();
    }

    private String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks upload; the station's answer comes back after the click has returned. */
    private void upload(String expectedMessage) throws InterruptedException {
        activity.findViewById(R.id.btn_upload_shoutout).performClick();
        // Just after the click the expected alert must be absent, proving the upload finishes
        // after performClick returns.
        assertTrue("the click doesn't wait for the upload", ShadowDialog.getLatestDialog() == null
                || !alertMessage().equals(expectedMessage));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && alertMessage().equals(expectedMessage));
    }

    private String progressText() {
        return ((TextView) activity.findViewById(R.id.progress_value_shoutout)).getText().toString();
    }

    /** Where a recording leaves its clip; Robolectric's MediaRecorder writes none. */
    private File clip(byte[] bytes) throws Exception {
        File clip = new File(app.getExternalCacheDir(), "shoutout.m4a");
        Files.write(clip.toPath(), bytes);
        return clip;
    }

    /** Waits for the one-second timer's next tick. */
    private void tick() throws InterruptedException {
        // Longer than a second so at least one tick has fired; idle then runs the tick's work
        // posted to the main looper.
        Thread.sleep(1400);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void recordPlayAndUploadSendsTheClip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openShoutout();
        assertFalse("opening the shoutout stops the stream", player.isPlaying());

        // The first click starts recording and the second stops it.
        click(R.id.btn_record_shoutout);
        assertEquals(R.drawable.pause_circle, recordIcon());
        click(R.id.btn_record_shoutout);
        assertEquals(R.drawable.play_circle, recordIcon());

        File clip = clip("recorded clip".getBytes());
        // Declares the clip 1000 ms long with no prepare delay, so its playback ends within one
        // tick: progress shows "1s" and the icon turns back to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(R.id.btn_record_shoutout);
        assertEquals(R.drawable.pause_circle, recordIcon());
        tick();
        assertEquals("1s", progressText());
        assertEquals("the timer stops the clip at its end", R.drawable.play_circle, recordIcon());
        // Playing again and pausing toggles the icon once each way.
        click(R.id.btn_record_shoutout);
        assertEquals(R.drawable.pause_circle, recordIcon());
        click(R.id.btn_record_shoutout);
        assertEquals(R.drawable.play_circle, recordIcon());

        ((EditText) activity.findViewById(R.id.input_namelocation_shoutout)).setText("Ana / Lisbon");
        // A successful upload delivers the typed sender and the exact clip bytes, and the icon
        // returns to mic.
        upload(activity.getString(R.string.shoutout_success));
        assertEquals("Ana / Lisbon", server.shoutoutSender);
        assertArrayEquals("recorded clip".getBytes(), server.shoutoutClip);
        assertEquals(R.drawable.mic, recordIcon());
    }

    @Test
    public void uploadNeedsANameAndAnAcceptedClip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openShoutout();
        clip("recorded clip".getBytes());
        // A plain click suffices: without a name the alert shows at once and no /shoutout request
        // reaches the server.
        click(R.id.btn_upload_shoutout);
        assertEquals(activity.getString(R.string.shoutout_namelocation_required), alertMessage());
        assertFalse(server.requests.contains("/shoutout"));

        // The station answers an empty clip with an error text.
        clip(new byte[0]);
        ((EditText) activity.findViewById(R.id.input_namelocation_shoutout)).setText("Ana / Lisbon");
        upload(activity.getString(R.string.sorry_error));
        // The rejected upload leaves no sender recorded on the server.
        assertNull(server.shoutoutSender);
    }

    @Test
    public void cancelledOrDeniedPermissionShowsItsAlertAndRecordsNothing() {
        openShoutout();
        // Opening the screen without the permission granted makes it request one. The test answers
        // by calling onRequestPermissionsResult itself, first with no results, then with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A cancelled request answers with no results.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.shoutout_permission_denied_message), alertMessage());

        openShoutout();
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.shoutout_permission_denied_message), alertMessage());

        // After a denial the record button starts nothing and keeps the mic icon.
        click(R.id.btn_record_shoutout);
        assertEquals(R.drawable.mic, recordIcon());
    }

    @Test
    public void deleteRemovesTheClipAndResets() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openShoutout();
        // Lowered to 1000 ms before recording starts, so a single tick reaches the maximum.
        app.shoutoutMaxDuration = 1000;
        click(R.id.btn_record_shoutout);
        tick();
        assertEquals("the timer stops the recording at its maximum", R.drawable.play_circle, recordIcon());
        File clip = clip("recorded clip".getBytes());

        // Delete removes the clip file and resets progress to 0s and the icon to mic.
        click(R.id.btn_delete_shoutout);
        assertFalse(clip.exists());
        assertEquals("0s", progressText());
        assertEquals(R.drawable.mic, recordIcon());
        // Restored so the new recording isn't cut short by a later tick.
        app.shoutoutMaxDuration = 30000;
        click(R.id.btn_record_shoutout);
        assertEquals("a new recording starts", R.drawable.pause_circle, recordIcon());

        // Deleting while recording ends the recording.
        click(R.id.btn_delete_shoutout);
        // Had the timer kept running, this tick would have moved progress past 0s.
        tick();
        assertEquals("0s", progressText());
        click(R.id.btn_record_shoutout);
        assertEquals("a new recording starts", R.drawable.pause_circle, recordIcon());
    }

    @Test
    public void leavingTheScreenEndsTheRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openShoutout();
        click(R.id.btn_record_shoutout);
        // Held before leaving, since the view can no longer be found once the screen is replaced;
        // "0s" after a tick shows the timer stopped with the screen.
        TextView progressValue = activity.findViewById(R.id.progress_value_shoutout);
        choose(activity, GlobalAppClass.MENU_ID_SONG_HISTORY);
        tick();
        assertEquals("the timer has stopped", "0s", progressValue.getText().toString());
    }
}
