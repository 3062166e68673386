/*
 * Shows a WebView and reloads it with a page from the configured web service each time a
 * "hypermediaData" broadcast arrives, passing the broadcast's action, artist and title as query
 * parameters. onCreate takes the shared application object, onCreateView makes the WebView and
 * registers the receiver, and onDestroyView unregisters it, so pages load only while the view
 * exists.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Fragment that shows the station web service's page (song facts, artist info or discography) for
 * the song named in the "hypermediaData" broadcast.
 */
public class FragmentHyperMedia extends Fragment {

    private GlobalAppClass appConfig;
    private WebView webView;

    /**
     * Each extra is URL-encoded with spaces as %20: action "songfacts", artist "The Lanterns" and
     * title "Harbor Lights" load webService +
     * "?action=songfacts&artist=The%20Lanterns&title=Harbor%20Lights".
     */
    private final BroadcastReceiver hypermediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl(appConfig.urls.webService +
                    "?action=" + Uri.encode(intent.getStringExtra("action")) +
                    "&artist=" + Uri.encode(intent.getStringExtra("artist")) +
                    "&title=" + Uri.encode(intent.getStringExtra("title")));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getContext());
        IntentFilter filter = new IntentFilter("hypermediaData");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts out; earlier
        // versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(hypermediaReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(hypermediaReceiver, filter);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(hypermediaReceiver);
    }
}
