/*
 * Binds song history entries to list rows that show the title, artist and album, play time and
 * cover art, each with a menu button. The button opens a dialog with three fixed actions, followed
 * by one entry per artist link that Util finds. The fixed actions open the hypermedia fragment in
 * MainActivity and then broadcast which content to load. Link entries open their URL through
 * MainActivity's browser intent, so the hosting activity must be a MainActivity. All text colors
 * come from the application-wide config.
 */
package com.weltera.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongHistoryAdapter extends ArrayAdapter<SongHistoryItem> {

    private final Activity activity;
    private final ArrayList<SongHistoryItem> songHistory;
    private Util util;
    GlobalAppClass appConfig;

    public SongHistoryAdapter(Activity activity, ArrayList<SongHistoryItem> songHistory) {
        super(activity, R.layout.song_history_cell, songHistory);
        appConfig = (GlobalAppClass) activity.getApplicationContext();
        // Built with the adapter's context and used only to look up artist links when a row's
        // button is tapped.
        util = new Util(getContext());
        this.activity = activity;
        this.songHistory = songHistory;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new cell is inflated on every call instead of reusing the passed-in view.
        view = inflater.inflate(R.layout.song_history_cell, null, true);
        // Odd rows get black at alpha 51 of 255, about 20% opacity, matching the striping of the
        // other lists.
        if (position % 2 == 1) {
            view.setBackgroundColor(Color.argb(51, 0, 0, 0));
        }
        TextView songHistoryTitle = view.findViewById(R.id.song_history_title);
        TextView songHistoryArtistAlbum = view.findViewById(R.id.song_history_artist_album);
        TextView songHistoryPlaytime = view.findViewById(R.id.song_history_playtime);
        ImageView songHistoryImage = view.findViewById(R.id.song_history_image);
        Button button = view.findViewById(R.id.button_song_history_more);
        songHistoryTitle.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        songHistoryArtistAlbum.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        songHistoryPlaytime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        button.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The links are looked up again on each tap, for the artist at this row.
                final HashMap<String, String> urls = util.getArtistUrls(songHistory.get(position).artist);
                ArrayList<String> options = new ArrayList<>();
                options.add(activity.getString(R.string.songfacts));
                options.add(activity.getString(R.string.artist_info));
                options.add(activity.getString(R.string.more_albums));
                // Link names come after the three fixed options, so any dialog index of 3 or more
                // maps back to a name through options.get(i), and from the name to its URL through
                // the map.
                for (Map.Entry<String, String> entry : urls.entrySet()) {
                    options.add(entry.getKey());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(options.toArray(new String[0]), (di, i) -> {
                    // Indexes 0, 1 and 2 select the songfacts, artist_info and discography actions
                    // respectively.
                    if (i < 3) {
                        ((MainActivity) activity).attachFragment(new FragmentHyperMedia(), "FRAGMENT_HYPERMEDIA", true);
                        String hypermediaAction = null;
                        if (i == 0) {
                            hypermediaAction = "songfacts";
                        } else if (i == 1) {
                            hypermediaAction = "artist_info";
                        } else if (i == 2) {
                            hypermediaAction = "discography";
                        }
                        final String finalHypermediaAction = hypermediaAction;
                        // The Handler is created on the thread handling the tap. The broadcast is
                        // posted 200 ms after the fragment attach is requested and carries the
                        // action plus this row's artist and title.
                        final Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            Intent intent = new Intent().setAction("hypermediaData");
                            intent.putExtra("action", finalHypermediaAction);
                            intent.putExtra("artist", songHistory.get(position).artist);
                            intent.putExtra("title", songHistory.get(position).title);
                            activity.sendBroadcast(intent);
                        }, 200);
                    } else if (i >= 3) {
                        ((MainActivity) activity).openBrowserIntent(urls.get(options.get(i)));
                    }
                });
                AlertDialog alertDialog = builder.create();
                // Requested after create() but before show(), because window features have to be
                // set before the dialog's content is installed.
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.show();
                // Applied after show() to tint the dialog window's background light gray.
                alertDialog.getWindow().getDecorView().getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            }
        });
        songHistoryTitle.setText(songHistory.get(position).title);
        String songHistoryArtistAlbumString = activity.getString(R.string.artist_album_string, songHistory.get(position).artist, songHistory.get(position).album);
        // When the formatted text ends with the separator, every " • " is removed, not only the
        // trailing one; for example, "Artist • " becomes "Artist".
        if (songHistoryArtistAlbumString.endsWith(" • ")) {
            songHistoryArtistAlbumString = songHistoryArtistAlbumString.replace(" • ", "");
        }
        songHistoryArtistAlbum.setText(songHistoryArtistAlbumString);
        // playTime is shown through String.valueOf as it is, with no time formatting.
        songHistoryPlaytime.setText(String.valueOf(songHistory.get(position).playTime));
        // The art is center-cropped into the image view, with the config's default album art shown
        // until loading finishes.
        Glide.with(activity).load(songHistory.get(position).artUrl)
                .placeholder(appConfig.albumArtDefaultDrawable)
                .centerCrop()
                .into(songHistoryImage);
        return view;
    }

}
