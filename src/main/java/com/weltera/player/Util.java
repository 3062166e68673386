package com.weltera.player;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

/**
 * Helpers shared by the screens: alerts and web links for an artist.
 */
public class Util {

    public Util(Context context) {
    }

    public void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Link label to address of web searches for the artist.
     */
    public HashMap<String, String> getArtistUrls(String artist) {
        // Encoding keeps spaces and '&' in the name from breaking the query: "The Lanterns"
        // becomes The%20Lanterns.
        String query = Uri.encode(artist);
        // A HashMap keeps no order, so callers can't rely on the order of the links.
        HashMap<String, String> urls = new HashMap<>();
        urls.put("Wikipedia", "https://en.wikipedia.org/w/index.php?search=" + query);
        urls.put("YouTube", "https://www.youtube.com/results?search_query=" + query);
        urls.put("Web search", "https://duckduckgo.com/?q=" + query);
        return urls;
    }
}
