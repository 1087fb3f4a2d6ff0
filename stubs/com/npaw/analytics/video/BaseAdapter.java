// Stand-in for the analytics library's adapter base: it keeps the view's flags and records each
// event that its rules let through on the VideoAdapter instead of sending it.
package com.npaw.analytics.video;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAdapter<T> {
    public static class Flags {
        public final AtomicBoolean isStarted = new AtomicBoolean();
        public final AtomicBoolean isJoined = new AtomicBoolean();
        public final AtomicBoolean isPaused = new AtomicBoolean();
        public final AtomicBoolean isBuffering = new AtomicBoolean();
        public final AtomicBoolean isSeeking = new AtomicBoolean();
    }

    public static class FlagsState {
        private final Flags flags;

        FlagsState(Flags flags) {
            this.flags = flags;
        }

        public boolean isStarted() { return flags.isStarted.get(); }
        public boolean isJoined() { return flags.isJoined.get(); }
        public boolean isPaused() { return flags.isPaused.get(); }
        public boolean isBuffering() { return flags.isBuffering.get(); }
        public boolean isSeeking() { return flags.isSeeking.get(); }
    }

    private final T player;
    private final String source;
    private final String adapterId = UUID.randomUUID().toString();
    private final Flags flags = new Flags();
    private final FlagsState flagsState = new FlagsState(flags);
    private volatile VideoAdapter videoAdapter;

    protected BaseAdapter(T player, String source) {
        this.player = player;
        this.source = source;
    }

    public T getPlayer() { return player; }
    public String getAdapterId() { return adapterId; }
    public Flags getFlags() { return flags; }
    public FlagsState getFlagsState() { return flagsState; }
    public VideoAdapter getVideoAdapter() { return videoAdapter; }

    public void setVideoAdapter(VideoAdapter videoAdapter) {
        this.videoAdapter = videoAdapter;
    }

    public void registerListeners() {}

    public void unregisterListeners() {}

    public Double getPlayhead() { return null; }
    public Double getDuration() { return null; }
    public String getPlayerName() { return null; }
    public String getPlayerVersion() { return null; }
    public String getAdapterVersion() { return null; }

    public void fireStart() {
        fireStart(null);
    }

    public void fireStart(Map<String, String> params) {
        if (flags.isStarted.compareAndSet(false, true)) record("start", params);
    }

    public void fireJoin() {
        if (flags.isStarted.get() && flags.isJoined.compareAndSet(false, true)) record("join", null);
    }

    public void firePause() {
        if (flags.isJoined.get() && flags.isPaused.compareAndSet(false, true)) record("pause", null);
    }

    public void fireResume() {
        if (flags.isPaused.compareAndSet(true, false)) record("resume", null);
    }

    public void fireBufferBegin() {
        fireBufferBegin(null, null);
    }

    public void fireBufferBegin(Boolean convertFromSeek, Map<String, String> params) {
        if (flags.isJoined.get() && flags.isBuffering.compareAndSet(false, true)) record("bufferBegin", params);
    }

    public void fireBufferEnd() {
        fireBufferEnd(null);
    }

    public void fireBufferEnd(Map<String, String> params) {
        if (flags.isBuffering.compareAndSet(true, false)) record("bufferEnd", params);
    }

    public void fireStop() {
        fireStop(null);
    }

    public void fireStop(Map<String, String> params) {
        if (!flags.isStarted.get()) return;
        Map<String, String> stopParams = params == null ? new HashMap<>() : new HashMap<>(params);
        if (!stopParams.containsKey("playhead")) {
            Double playhead = getPlayhead();
            if (playhead != null) stopParams.put("playhead", playhead.toString());
        }
        record("stop", stopParams);
        clearFlags();
    }

    public void fireFatalError(String code, String message, String metadata) {
        Map<String, String> params = new HashMap<>();
        params.put("errorCode", code);
        params.put("errorMessage", message);
        if (metadata != null) params.put("errorMetadata", metadata);
        record("error", params);
        if (flags.isStarted.get()) fireStop();
    }

    protected void clearFlags() {
        flags.isStarted.set(false);
        flags.isJoined.set(false);
        flags.isPaused.set(false);
        flags.isBuffering.set(false);
        flags.isSeeking.set(false);
    }

    protected void record(String name, Map<String, String> params) {
        VideoAdapter videoAdapter = this.videoAdapter;
        if (videoAdapter != null) videoAdapter.record(source, name, params);
    }
}
