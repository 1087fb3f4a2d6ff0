// Stand-in for the analytics library's content adapter base: the base rules plus seeks, the
// content-only getters, and the PlayerInfo's @Param values added to each content event.
package com.npaw.analytics.video.player;

import com.npaw.analytics.video.BaseAdapter;
import com.npaw.analytics.video.VideoAdapter;
import com.npaw.shared.core.params.Param;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public class PlayerAdapter<T> extends BaseAdapter<T> {
    private final PlayerInfo playerInfo;

    public PlayerAdapter(T player, PlayerInfo playerInfo) {
        super(player, "content");
        this.playerInfo = playerInfo;
    }

    public PlayerInfo getPlayerInfo() { return playerInfo; }

    public Boolean isLive() { return null; }
    public String getRendition() { return null; }
    public Long getBitrate() { return null; }
    public String getResource() { return null; }
    public Long getThroughput() { return null; }
    public Long getTotalBytes() { return null; }

    /** The base start, which also marks the video adapter initialized; the flag changes nothing here. */
    public void fireStart(Map<String, String> params, Boolean isAdapterStart) {
        if (getFlags().isStarted.get()) return;
        super.fireStart(params);
        VideoAdapter videoAdapter = getVideoAdapter();
        if (videoAdapter != null) videoAdapter.getFlagsState().setInitialized(true);
    }

    public void fireSeekBegin() {
        if (getFlags().isJoined.get() && getFlags().isSeeking.compareAndSet(false, true)) record("seekBegin", null);
    }

    public void fireSeekEnd() {
        if (getFlags().isSeeking.compareAndSet(true, false)) record("seekEnd", null);
    }

    @Override
    protected void clearFlags() {
        super.clearFlags();
        VideoAdapter videoAdapter = getVideoAdapter();
        if (videoAdapter != null) videoAdapter.getFlagsState().setInitialized(false);
    }

    @Override
    protected void record(String name, Map<String, String> params) {
        Map<String, String> all = new TreeMap<>();
        for (Method method : playerInfo.getClass().getMethods()) {
            Param param = method.getAnnotation(Param.class);
            if (param == null || method.getParameterCount() != 0) continue;
            try {
                Object value = method.invoke(playerInfo);
                if (value != null) all.put(param.key(), String.valueOf(value));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + param.key(), e);
            }
        }
        if (params != null) all.putAll(params);
        super.record(name, all);
    }
}
