// Stand-in for the analytics library's host object: it joins a content adapter and an optional ad
// adapter, keeps the view-wide flags and records, in order, the events that they fire.
package com.npaw.analytics.video;

import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VideoAdapter {
    public static class FlagsState {
        private volatile boolean initialized;
        private volatile boolean adBreakStarted;

        public boolean isInitialized() { return initialized; }
        public void setInitialized(boolean initialized) { this.initialized = initialized; }
        public boolean isAdBreakStarted() { return adBreakStarted; }
        public void setAdBreakStarted(boolean adBreakStarted) { this.adBreakStarted = adBreakStarted; }
    }

    public static class Event {
        /** "content" or "ad". */
        public final String source;
        public final String name;
        public final Map<String, String> params;

        Event(String source, String name, Map<String, String> params) {
            this.source = source;
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return source + " " + name + " " + params;
        }
    }

    private final PlayerAdapter<?> playerAdapter;
    private final AdAdapter<?> adAdapter;
    private final FlagsState flagsState = new FlagsState();
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public VideoAdapter(PlayerAdapter<?> playerAdapter, AdAdapter<?> adAdapter) {
        this.playerAdapter = playerAdapter;
        this.adAdapter = adAdapter;
        playerAdapter.setVideoAdapter(this);
        if (adAdapter != null) adAdapter.setVideoAdapter(this);
    }

    public PlayerAdapter<?> getPlayerAdapter() { return playerAdapter; }
    public AdAdapter<?> getAdAdapter() { return adAdapter; }
    public FlagsState getFlagsState() { return flagsState; }

    /** A copy of the events recorded so far, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    void record(String source, String name, Map<String, String> params) {
        events.add(new Event(source, name, params == null ? new TreeMap<>() : new TreeMap<>(params)));
    }
}
