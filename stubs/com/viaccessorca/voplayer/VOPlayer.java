// Stand-in for the Viaccess-Orca player SDK's VOPlayer: it plays no media. It keeps every listener
// that is added, lets the host raise each kind of player event through the notify methods, and
// returns the values that the host sets.
package com.viaccessorca.voplayer;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VOPlayer {
    public interface OnPreparedListener {
        void onPrepared(VOPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(VOPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(VOPlayer player, int what, int extra);
    }

    public interface OnInformationListener {
        boolean onInformation(VOPlayer player, int what, int extra, Object data);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(VOPlayer player);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(VOPlayer player, int percent);
    }

    public enum PlayerState { INITIALIZED, PLAYING, PAUSED }

    public static class StateInfo {
        public final PlayerState oldState;
        public final PlayerState newState;

        public StateInfo(PlayerState oldState, PlayerState newState) {
            this.oldState = oldState;
            this.newState = newState;
        }
    }

    public static class AdTunnelInformation {
        public final String tunnelType;
        public final int numberAds;
        /** In milliseconds. */
        public final double duration;

        public AdTunnelInformation(String tunnelType, int numberAds, double duration) {
            this.tunnelType = tunnelType;
            this.numberAds = numberAds;
            this.duration = duration;
        }
    }

    private final List<OnPreparedListener> preparedListeners = new CopyOnWriteArrayList<>();
    private final List<OnCompletionListener> completionListeners = new CopyOnWriteArrayList<>();
    private final List<OnErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<OnInformationListener> informationListeners = new CopyOnWriteArrayList<>();
    private final List<OnSeekCompleteListener> seekCompleteListeners = new CopyOnWriteArrayList<>();
    private final List<OnBufferingUpdateListener> bufferingUpdateListeners = new CopyOnWriteArrayList<>();

    private volatile int currentPosition;
    private volatile int duration;
    private volatile boolean playing;
    private volatile int videoWidth;
    private volatile int videoHeight;
    private volatile String streamURL;
    private volatile long httpStreamingAlternateBitrate;
    private volatile long httpStreamingCurrentBitrate;
    private final Map<Integer, VODownloadedFragment> downloadedFragments = new HashMap<>();

    /**
     * Gives the same fixed string whatever the context, unlike the SDK, which reports the version
     * of its own player library.
     */
    public static String getSdkVersion(Context context) {
        return "stand-in-1.0";
    }

    public void setOnPreparedListener(OnPreparedListener listener) { preparedListeners.add(listener); }
    public void removeOnPreparedListener(OnPreparedListener listener) { preparedListeners.remove(listener); }
    public void setOnCompletionListener(OnCompletionListener listener) { completionListeners.add(listener); }
    public void removeOnCompletionListener(OnCompletionListener listener) { completionListeners.remove(listener); }
    public void setOnErrorListener(OnErrorListener listener) { errorListeners.add(listener); }
    public void removeOnErrorListener(OnErrorListener listener) { errorListeners.remove(listener); }
    public void setOnInformationListener(OnInformationListener listener) { informationListeners.add(listener); }
    public void removeOnInformationListener(OnInformationListener listener) { informationListeners.remove(listener); }
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { seekCompleteListeners.add(listener); }
    public void removeOnSeekCompleteListener(OnSeekCompleteListener listener) { seekCompleteListeners.remove(listener); }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { bufferingUpdateListeners.add(listener); }
    public void removeOnBufferingUpdateListener(OnBufferingUpdateListener listener) { bufferingUpdateListeners.remove(listener); }

    public void notifyPrepared() {
        for (OnPreparedListener listener : preparedListeners) listener.onPrepared(this);
    }

    public void notifyCompletion() {
        for (OnCompletionListener listener : completionListeners) listener.onCompletion(this);
    }

    public void notifyError(int what, int extra) {
        for (OnErrorListener listener : errorListeners) listener.onError(this, what, extra);
    }

    public void notifyInformation(int what, int extra, Object data) {
        for (OnInformationListener listener : informationListeners) listener.onInformation(this, what, extra, data);
    }

    public void notifySeekComplete() {
        for (OnSeekCompleteListener listener : seekCompleteListeners) listener.onSeekComplete(this);
    }

    public void notifyBufferingUpdate(int percent) {
        for (OnBufferingUpdateListener listener : bufferingUpdateListeners) listener.onBufferingUpdate(this, percent);
    }

    public int getCurrentPosition() { return currentPosition; }
    public void setCurrentPosition(int currentPosition) { this.currentPosition = currentPosition; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public int getVideoWidth() { return videoWidth; }
    public int getVideoHeight() { return videoHeight; }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public String getStreamURL() { return streamURL; }
    public void setStreamURL(String streamURL) { this.streamURL = streamURL; }

    public long getHttpStreamingAlternateBitrate() {
        if (streamURL == null) throw new IllegalStateException("no stream is open");
        return httpStreamingAlternateBitrate;
    }

    public void setHttpStreamingAlternateBitrate(long bitrate) { httpStreamingAlternateBitrate = bitrate; }
    public long getHttpStreamingCurrentBitrate() { return httpStreamingCurrentBitrate; }
    public void setHttpStreamingCurrentBitrate(long bitrate) { httpStreamingCurrentBitrate = bitrate; }

    /** The last fragment downloaded for the media type, or null when none was. */
    public synchronized VODownloadedFragment getDownloadedFragment(int type) {
        return downloadedFragments.get(type);
    }

    public synchronized void setDownloadedFragment(int type, VODownloadedFragment fragment) {
        downloadedFragments.put(type, fragment);
    }
}
