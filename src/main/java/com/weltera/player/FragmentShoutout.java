/*
 * Records a short voice clip from the microphone into a single cache file, lets the user play it
 * back or delete it, and uploads it with a sender name as a multipart form. The record button does
 * two jobs. btnRecordMode decides whether a click toggles recording or playback; stopRecording
 * switches it to play, and Delete and a finished upload switch it back to record. Recorder and
 * player are null when idle, so each toggle starts one when it is null and stops it otherwise. One
 * shared Timer updates the progress bar each second and ends recording or playback when the length
 * runs out.
 */
package com.weltera.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentShoutout extends Fragment {

    private GlobalAppClass appConfig;
    private TextView label;
    private EditText inputNamelocation;
    private ProgressBar progress;
    private TextView progressValue;
    private ImageButton btnDelete;
    private ImageButton btnUpload;
    private ImageButton btnRecord;
    private Util util;
    /**
     * Worker thread of the latest upload, kept so the next upload can interrupt it before starting
     * its own.
     */
    private Thread requestThread;
    /**
     * One timer serves both recording and playback, and startTimer cancels any earlier one, so at
     * most one progress count runs at a time.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Set only in onRequestPermissionsResult; until the user answers the request, record clicks do
     * nothing.
     */
    private boolean permissionToRecordAccepted = false;
    private String [] recordPermissions = {Manifest.permission.RECORD_AUDIO};
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    /**
     * Holds "record" or "play"; the record click handler and the timer both read it to decide
     * which action to toggle or stop.
     */
    private String btnRecordMode = "record";
    /**
     * Static, so every instance of this fragment shares the same path, which onCreate rebuilds
     * each time.
     */
    private static String shoutoutFileName;
    /**
     * Null whenever no recording is running; the record click treats null as "start" and non-null
     * as "stop".
     */
    private MediaRecorder recorder = null;
    /**
     * Null whenever no playback is running; the play click uses the same null test as the
     * recorder.
     */
    private MediaPlayer player = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast only succeeds because the manifest's application class is GlobalAppClass; it
        // supplies the colors, URLs and limits used below.
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());

        // Path of the local file the recording is saved to
        shoutoutFileName = getContext().getExternalCacheDir().getAbsolutePath();
        // Every recording writes to this same file, so a new recording replaces the previous clip.
        shoutoutFileName += "/shoutout.m4a";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shoutout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stop the audio stream
        ((MainActivity)getActivity()).stopPlayback();

        // Request permission to record audio
        requestPermissions(recordPermissions, REQUEST_RECORD_AUDIO_PERMISSION);

        label = view.findViewById(R.id.label_shoutout);
        inputNamelocation = view.findViewById(R.id.input_namelocation_shoutout);
        progress = view.findViewById(R.id.progress_shoutout);
        progressValue = view.findViewById(R.id.progress_value_shoutout);
        btnDelete = view.findViewById(R.id.btn_delete_shoutout);
        btnRecord = view.findViewById(R.id.btn_record_shoutout);
        btnUpload = view.findViewById(R.id.btn_upload_shoutout);

        // Set theme colors
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        inputNamelocation.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputNamelocation.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnDelete.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        btnRecord.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        btnUpload.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
        progressValue.setTextColor(Color.parseColor("#" + appConfig.colors.transport));

        // Handle Delete button click
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recording or playback still running is stopped before its file is deleted
                stopRecordingAndPlaying();
                // Delete local shoutout file
                File shoutoutFile = new File(shoutoutFileName);
                if(shoutoutFile.exists()) {
                    boolean deleted = shoutoutFile.delete();
                    if (deleted) {
                        Log.d(appConfig.DEBUG_TAG, "Shoutout file deleted");
                    } else {
                        Log.d(appConfig.DEBUG_TAG, "Shoutout file NOT deleted");
                    }
                }

                // Resets the bar and the seconds label so they do not show the deleted clip's
                // length.
                progress.setProgress(0);
                progressValue.setText("0s");
                // Returns the button to the mic icon so the next click records a new clip.
                setRecordButtonMode("record");
            }
        });

        // Handle Record button click
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnRecordMode.equals("record")) {
                    if(permissionToRecordAccepted) {
                        // Clicks are ignored, with no alert, when permission has not been granted.
                        // A click starts a recording when none is running and stops it otherwise.
                        onRecord(recorder == null);
                    }
                }
                else if (btnRecordMode.equals("play")) {
                    // Once a clip exists, clicks toggle playback of it instead of recording.
                    onPlay(player == null);
                }
            }
        });

        // Handle Upload button click
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name never reaches the network; whitespace still counts as text here.
                if(inputNamelocation.getText().length() > 0) {
                    final String senderName = inputNamelocation.getText().toString();
                    // Upload file to server off the UI thread, which then shows the result
                    new Thread(() -> {
                        // uploadAudio blocks this worker until the request finishes, so the UI
                        // thread stays free.
                        String uploadResponse = uploadAudio(senderName);
                        btnUpload.post(() -> {
                            if(uploadResponse != null) {
                                // Any reply containing the substring "success" counts as accepted;
                                // other text and a null reply both show the error alert.
                                if(uploadResponse.contains("success")) {
                                    util.showAlert(getContext(), getString(R.string.thanks), getString(R.string.shoutout_success));
                                }
                                else {
                                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                                }
                            }
                            else {
                                util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                            }
                            // The button returns to record mode, but the file itself is kept until
                            // the next recording overwrites it.
                            setRecordButtonMode("record");
                        });
                    }).start();
                }
                else {
                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.shoutout_namelocation_required));
                }
            }
        });
    }

    // See if we have user permission to record audio
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Only grantResults[0] is read, since one permission is requested; a cancelled request
            // gives no results.
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        // This runs for any request code, so the alert appears whenever the flag is still false
        // after a result arrives.
        if (!permissionToRecordAccepted) {
            util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.shoutout_permission_denied_message));
        }
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // A new player is built for every play click and released in stopPlaying.
        player = new MediaPlayer();
        try {
            player.setDataSource(shoutoutFileName);
            player.prepare();
            player.start();
            // The timer length is the clip length in whole seconds, rounded up from milliseconds so
            // the whole clip plays; for example a 4500 ms clip gives 5.
            startTimer((player.getDuration() + 999) / 1000);
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle, null));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(appConfig.DEBUG_TAG, "Player prepare() failed");
            // Releasing and clearing the player after a failed prepare lets the next click try
            // again from a fresh player.
            player.release();
            player = null;
        }
    }

    private void stopPlaying() {
        // release() ends playback and frees the decoder; the null then marks playback as idle for
        // the next toggle.
        player.release();
        player = null;
        btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle, null));

        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: the audio source, then the output format, then the
        // encoder and its settings, and the output file, all before prepare().
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Encodes AAC at 32000 bits per second with 44100 samples per second, kept in an MPEG-4
        // container to match the .m4a name.
        recorder.setAudioEncodingBitRate(32000);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(shoutoutFileName);

        try {
            recorder.prepare();
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle, null));
            recorder.start();
            // shoutoutMaxDuration is in milliseconds and integer division truncates; for example
            // 30000 gives a 30 s limit and 30500 also gives 30.
            startTimer(appConfig.shoutoutMaxDuration / 1000);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(appConfig.DEBUG_TAG, "Recorder prepare() failed");
            // After a failed prepare the recorder is freed and cleared, so the next click builds a
            // new one.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        if(recorder != null) {
            // stop() finalizes the MPEG-4 file so it can be played and uploaded.
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        if(timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Runs even when the timer, not a click, ended the recording, so the next click plays the
        // clip.
        setRecordButtonMode("play");
    }

    /**
     * Ends a recording or playback that is still running, with its timer, so the next record click
     * starts again.
     */
    private void stopRecordingAndPlaying() {
        if(recorder != null) {
            stopRecording();
        }
        if(player != null) {
            stopPlaying();
        }
    }

    @Override
    public void onDestroyView() {
        // Leaving the screen releases the microphone and the player
        stopRecordingAndPlaying();
        super.onDestroyView();
    }

    public String uploadAudio(final String senderName) {
        // A one-element array lets the lambda store its result, since locals it captures must be
        // effectively final.
        final String[] response = new String[1];

        // Interrupts any earlier upload thread; one started by an earlier click may still be
        // running, since each click uploads on its own thread.
        if(requestThread != null) {
            // interrupt() only sets the old thread's interrupt flag; its request is not awaited
            // here.
            requestThread.interrupt();
            requestThread = null;
        }

        requestThread = new Thread(() -> {
            String charset = "UTF-8";
            File uploadFile = new File(shoutoutFileName);

            try {
                // Sends the station call sign, play session id and sender name as form fields,
                // then the clip as the file part.
                MultipartUtility multipart = new MultipartUtility(appConfig.urls.shoutout, charset);
                multipart.addFormField("stationCallsign", appConfig.callSign);
                multipart.addFormField("playSessionId", appConfig.playSessionId);
                multipart.addFormField("senderName", senderName);
                multipart.addFilePart("file", uploadFile);
                // finish() completes the multipart body and returns the server's reply text.
                response[0] = multipart.finish();
                Log.d(appConfig.DEBUG_TAG, "Shoutout upload response = " + response[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        requestThread.start();
        try {
            // Waiting here makes the call synchronous for its caller, which runs off the UI thread.
            requestThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the request threw an IOException or the join was interrupted before a reply
        // was stored.
        return response[0];
    }

    private void setRecordButtonMode(String mode) {
        btnRecordMode = mode;
        // Any other mode string only updates btnRecordMode and leaves the icon as it was.
        if(mode.equals("play")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle, null));
        } else if (mode.equals("record")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.mic, null));
        }
    }

    private void startTimer(final int seconds) {
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Elapsed whole seconds, held in an array so the timer task can change it.
        final int[] progressVal = {0};

        // Timer that updates progress and stops recording/playback at the given length
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the view updates are posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The percent is elapsed over total; for example 2 of 5 seconds gives 40.
                        progress.setProgress((int) (100f * progressVal[0] / seconds), true);
                        progressValue.setText(progressVal[0] + "s");

                        // Ticks fire at 0, 1, …, so a 5 s length stops on the sixth tick, when 5
                        // >= 5; a length of 0 stops on the first tick.
                        if(progressVal[0] >= seconds) {
                            // In record mode the timer ends the recording; in play mode it stops
                            // playback and leaves the mode at play, so the clip can be replayed.
                            if (btnRecordMode.equals("record")) {
                                stopRecording();
                            }
                            else if (btnRecordMode.equals("play")) {
                                stopPlaying();
                            }
                        }
                        progressVal[0]++;
                    }
                });
            }
        };

        // A zero delay makes the first tick show 0s at once; later ticks follow every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }
}
