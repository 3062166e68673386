package com.weltera.player;

/**
 * Theme colors of the station, each a hex value without the leading '#'.
 */
public class Colors {
    /**
     * All five come straight from the config's colors attributes; an absent attribute leaves an
     * empty string.
     */
    public String main;
    public String uiText;
    public String transport;
    public String text;
    public String background;
}
