/*
 * Shows a three-field song request form and, when all fields are filled, sends them as query
 * parameters of a GET request to the configured song request address on a background thread. The
 * reply is parsed as XML. The text of its first message element replaces the title label, and the
 * form fields and the button are hidden. Any failure along the way puts the generic error string
 * in the label instead. Showing the fragment again after it was hidden brings the fields and the
 * button back.
 */
package com.weltera.player;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FragmentSongRequest extends Fragment {

    private GlobalAppClass appConfig;
    private TextView label;
    private EditText inputName;
    private EditText inputEmail;
    private EditText inputSongRequest;
    private Button btnSubmit;
    private Util util;
    /**
     * The latest submit's worker thread, kept so a new submit can interrupt it.
     */
    private Thread requestThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_song_request, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        label = view.findViewById(R.id.label_song_request);
        inputName = view.findViewById(R.id.input_name_song_request);
        // Each input gets the same UI text color for its underline tint, its text and its hint.
        inputName.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputName.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputName.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputEmail = view.findViewById(R.id.input_email_song_request);
        inputEmail.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputEmail.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputEmail.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputSongRequest = view.findViewById(R.id.input_song_request);
        inputSongRequest.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputSongRequest.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputSongRequest.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnSubmit = view.findViewById(R.id.btn_submit_song_request);

        // Set theme colors
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        // The submit button takes the background color for its fill and the UI text color for its
        // label.
        btnSubmit.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnSubmit.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));

        // Handle button click
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verify user has filled 'required' fields
                if(inputName.getText().length() > 0 && inputEmail.getText().length() > 0 && inputSongRequest.getText().length() > 0) {
                    // The array slot first holds the request URL, then the server message or the
                    // error text that the UI update shows.
                    final String[] songRequestUrl = new String[1];

                    // Cancel any previous request
                    if (requestThread != null) {
                        requestThread.interrupt();
                        requestThread = null;
                    }

                    // Network calls cannot run on the main thread, so the request runs here and
                    // hands its result back to the UI thread.
                    requestThread = new Thread(() -> {
                        try {
                            // Build song request URL, submit request and read the result message
                            songRequestUrl[0] = appConfig.urls.songRequest +
                                    "?songRequestName=" + URLEncoder.encode(inputName.getText().toString(), "UTF-8") +
                                    "&songRequestEmail=" + URLEncoder.encode(inputEmail.getText().toString(), "UTF-8") +
                                    "&songRequestTitle=" + URLEncoder.encode(inputSongRequest.getText().toString(), "UTF-8") +
                                    "&requestType=songRequest" +
                                    "&playSessionID=" + appConfig.playSessionId +
                                    "&stationCallSign=" + appConfig.callSign;
                            Log.d("test", "foo songRequestUrl = " + songRequestUrl[0]);

                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            // Entity references in the reply are left as reference nodes instead
                            // of being replaced by their text.
                            dbFactory.setExpandEntityReferences(false);
                            // openStream() performs the GET request and feeds the response body
                            // straight to the parser.
                            InputSource is = new InputSource(new URL(songRequestUrl[0]).openStream());
                            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            Document xmlDoc = dBuilder.parse(is);
                            xmlDoc.getDocumentElement().normalize();
                            // Only the first message element is used; if none exists, item(0)
                            // returns null and the exception path sets the error text.
                            songRequestUrl[0] = xmlDoc.getElementsByTagName("message").item(0).getTextContent();
                            Log.d("test", "foo result = " + xmlDoc.getElementsByTagName("message").item(0).getTextContent());
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The string is read through the label's resources, which works from
                            // this background thread.
                            songRequestUrl[0] = label.getResources().getString(R.string.sorry_error);
                        }

                        // Update activity UI with request status
                        label.post(() -> {
                            label.setText(songRequestUrl[0]);
                            // INVISIBLE hides the fields but keeps their layout space, so the
                            // label does not move.
                            inputName.setVisibility(View.INVISIBLE);
                            inputEmail.setVisibility(View.INVISIBLE);
                            inputSongRequest.setVisibility(View.INVISIBLE);
                            btnSubmit.setVisibility(View.INVISIBLE);
                        });
                    });
                    requestThread.start();
                } else {
                    util.showAlert(getContext(), getString(R.string.error), getString(R.string.all_fields_required));
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Show the input fields again when the fragment becomes visible
        super.onHiddenChanged(hidden);
        // Only the fields and the button come back; the label still shows the last reply until the
        // view is recreated.
        if (!hidden) {
            inputName.setVisibility(View.VISIBLE);
            inputEmail.setVisibility(View.VISIBLE);
            inputSongRequest.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }
}
