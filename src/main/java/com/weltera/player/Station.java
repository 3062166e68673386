package com.weltera.player;

import java.net.URL;

/**
 * One station of the configuration's station list.
 */
public class Station {
    public String slogan;
    public String callSign;
    public String authToken;
    public URL nowPlayingUrl;
    public String logoUrl;
}
