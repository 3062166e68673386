/*
 * Holds the app's endpoint addresses, some as URL objects and some as strings. The constructor
 * assigns only the config URL, the generic album art, the song request and the web service
 * addresses, and sets the background image, live stream and geo check to empty strings. Every
 * other field stays null until something else assigns it.
 */
package com.weltera.player;

import java.net.MalformedURLException;
import java.net.URL;

public class Urls {
    public URL brandImage;
    public URL config;
    public URL newsRss;
    public URL currentRss;
    public URL entertainmentRss;
    public URL sportsRss;
    public URL threads;
    public URL configAuto;
    public URL facebook;
    public URL twitter;
    public URL instagram;
    public URL youtube;
    public URL playlist;
    public URL status;
    public URL blackoutCheck;
    public URL blackoutBed;
    public URL podcastRss;
    public URL currentStream;
    public URL appStore;
    public String logo;
    public String backgroundImage;
    public String adRequest;
    public String adRenderUrl;
    public String albumArtDefault;
    public String songAlert;
    public String shoutout;
    public String mediaRate;
    public String listenerPolling;
    public String albumArtGeneric;
    public String liveStream;
    public String songRequest;
    public String customAlarmSound;
    public String geoCheck;
    public String webService;

    public Urls() {
        try {
            // The config address has stationcallsign and authtoken query parameters; if parsing
            // fails, the exception is only printed and config stays null.
            this.config = new URL("https://radio.example/dx/v11/config_app.cfm?stationcallsign=STATION_CALLSIGN&authtoken=YOUR_AUTH_TOKEN");
        } catch (MalformedURLException err) {
            err.printStackTrace();
        }
        this.backgroundImage = "";
        this.albumArtGeneric = "https://radio.example/images/album-art-transparent.png";
        this.liveStream = "";
        this.songRequest = "https://radio.example/v5/scripts/song_request.cfm";
        this.geoCheck = "";
        this.webService = "https://radio.example/v5/scripts/web_service_interchange.cfm";
    }
}
