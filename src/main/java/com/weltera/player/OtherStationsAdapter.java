/*
 * Binds a list of stations to list rows that show a slogan, the station's current program text, a
 * logo and a favorite star. For each row, getView inflates a fresh cell and applies colors from
 * the application-wide config. It then fetches now-playing XML through GetNowPlaying and waits for
 * the result before returning the row. The favorite is kept in the "prefs" shared preferences as a
 * row index, plus the call sign and auth token of the entry at that index in the config's station
 * list. Tapping the star toggles the favorite and refreshes the whole list through
 * notifyDataSetChanged.
 */
package com.weltera.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.Glide;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OtherStationsAdapter extends ArrayAdapter<Station> {

    /**
     * Opened once in the constructor; it holds the favorite index together with that favorite's
     * call sign and auth token.
     */
    SharedPreferences prefs;
    private final Activity activity;
    private final ArrayList<Station> stations;
    GlobalAppClass appConfig;
    /**
     * Reassigned on every getView call, so between calls it refers to the now-playing view of the
     * row built most recently.
     */
    private TextView stationNowplaying;

    public OtherStationsAdapter(Activity activity, ArrayList<Station> stations) {
        super(activity, R.layout.other_stations_cell, stations);
        appConfig = (GlobalAppClass) activity.getApplicationContext();
        this.activity = activity;
        this.stations = stations;
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new cell is inflated for every row and the passed-in view is never reused, so each
        // call rebuilds all child views and listeners.
        view = inflater.inflate(R.layout.other_stations_cell, null, true);
        // Odd rows (1, 3, 5, ...) get black at alpha 51 of 255, about 20% opacity, which gives the
        // list alternating stripes.
        if (position % 2 == 1) {
            view.setBackgroundColor(Color.argb(51, 0, 0, 0));
        }
        TextView stationSlogan = view.findViewById(R.id.station_slogan);
        stationNowplaying = view.findViewById(R.id.station_nowplaying);
        ImageView stationImage = view.findViewById(R.id.station_image);
        Button favorite = view.findViewById(R.id.favorite_station);

        // Config colors are stored without a leading hash, so one is prefixed before parsing; a
        // value that Color.parseColor cannot read throws here.
        stationSlogan.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        stationSlogan.setText(stations.get(position).slogan);
        stationNowplaying.setTextColor(Color.parseColor("#" + appConfig.colors.main));

        // The star is filled only when the stored index equals this row's position; the default of
        // -1 means no favorite, and no position matches it.
        if (prefs.getInt("favorite_station", -1) == position) {
            favorite.setBackground(AppCompatResources.getDrawable(activity, R.drawable.star_filled));
        } else {
            favorite.setBackground(AppCompatResources.getDrawable(activity, R.drawable.star_empty));
        }

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current favorite clears all three keys, while tapping any other row
                // overwrites them, so at most one favorite exists at a time.
                if (prefs.getInt("favorite_station", -1) == position) {
                    prefs.edit().remove("favorite_station").apply();
                    prefs.edit().remove("favorite_station_callsign").apply();
                    prefs.edit().remove("favorite_station_authtoken").apply();
                } else {
                    prefs.edit().putInt("favorite_station", position).apply();
                    // Call sign and auth token come from appConfig.stations at the same index, not
                    // from the adapter's own list, so the two lists must line up by position.
                    prefs.edit().putString("favorite_station_callsign", appConfig.stations.get(position).callSign).apply();
                    prefs.edit().putString("favorite_station_authtoken", appConfig.stations.get(position).authToken).apply();
                    // The dialog is shown only when a favorite is set; its OK button just
                    // dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.favorite_station)
                            .setMessage(R.string.favorite_station_text)
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Redraws every row, so the previously filled star is emptied and the new one is
                // filled.
                notifyDataSetChanged();
            }
        });

        // The tint is set after setBackground so that it applies to whichever star drawable was
        // chosen.
        favorite.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));

        try {
            // execute runs the fetch on a background thread, and get() blocks until the text
            // returns; any failure, including interruption, is caught below and leaves the
            // now-playing view unchanged.
            String nowplaying = new GetNowPlaying().execute(stations.get(position).nowPlayingUrl).get();
            // GetNowPlaying returns an empty string rather than null when nothing usable came
            // back, and in that case the live-stream label is shown.
            if (!nowplaying.equals("")) {
                stationNowplaying.setText(nowplaying);
            } else {
                stationNowplaying.setText(activity.getResources().getString(R.string.live_stream));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Glide loads the logo asynchronously and shows the config's default album art until the
        // logo arrives.
        Glide.with(activity).load(stations.get(position).logoUrl)
                .placeholder(appConfig.albumArtDefaultDrawable)
                .into(stationImage);

        return view;
    }

    /**
     * Downloads and parses a now-playing XML feed from the first URL given, producing "title -
     * artist" text or an empty string.
     */
    private static class GetNowPlaying extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... url) {
            String text = null;
            String subtext = null;
            try (InputStream xml = url[0].openStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // Parser does not support these features
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(xml);
                // Only the first playlist element is read; without one, text stays null and the
                // result is empty.
                Element root = (Element) doc.getElementsByTagName("playlist").item(0);
                if (root != null) {
                    // Title and artist are read only when programType is PGM. If programType,
                    // title or artist is missing, item(0) returns null and the resulting exception
                    // is caught below, leaving an empty or title-only result.
                    String programType = root.getElementsByTagName("programType").item(0).getTextContent();
                    if (programType.equals("PGM")) {
                        text = root.getElementsByTagName("title").item(0).getTextContent();
                        subtext = root.getElementsByTagName("artist").item(0).getTextContent();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: title "Song" with artist "Band" gives "Song - Band", a title alone gives
            // "Song", and an artist without a title gives an empty string.
            String artistTitle = "";
            if (text != null && text.length() > 0) {
                artistTitle += text;
                if (subtext != null && subtext.length() > 0) {
                    artistTitle += " - " + subtext;
                }
            }
            return artistTitle;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
