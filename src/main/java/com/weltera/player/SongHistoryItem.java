package com.weltera.player;

/**
 * One recently played song of the station's playlist.
 */
public class SongHistoryItem {
    public String title;
    public String artist;
    public String album;
    public String playTime;
    public String artUrl;
}
