// Stand-in for the analytics library's ad adapter base: the base rules plus ad breaks, quartiles
// and the default ad position.
package com.npaw.analytics.video.ads;

import com.npaw.analytics.video.BaseAdapter;
import com.npaw.analytics.video.VideoAdapter;

import java.util.HashMap;
import java.util.Map;

public class AdAdapter<T> extends BaseAdapter<T> {
    public enum AdPosition { PRE, MID, POST }

    public AdAdapter(T player) {
        super(player, "ad");
    }

    /** PRE until the content has joined, then MID. */
    public AdPosition getPosition() {
        VideoAdapter videoAdapter = getVideoAdapter();
        boolean contentJoined = videoAdapter != null && videoAdapter.getPlayerAdapter().getFlags().isJoined.get();
        return contentJoined ? AdPosition.MID : AdPosition.PRE;
    }

    public Integer getGivenAds() { return null; }

    public void fireAdBreakStart() {
        VideoAdapter videoAdapter = getVideoAdapter();
        if (videoAdapter == null || videoAdapter.getFlagsState().isAdBreakStarted()) return;
        videoAdapter.getFlagsState().setAdBreakStarted(true);
        Map<String, String> params = new HashMap<>();
        params.put("position", getPosition().name());
        Integer givenAds = getGivenAds();
        if (givenAds != null) params.put("givenAds", givenAds.toString());
        record("adBreakStart", params);
    }

    public void fireAdBreakStop() {
        VideoAdapter videoAdapter = getVideoAdapter();
        if (videoAdapter == null || !videoAdapter.getFlagsState().isAdBreakStarted()) return;
        videoAdapter.getFlagsState().setAdBreakStarted(false);
        record("adBreakStop", null);
    }

    public void fireQuartile(int quartile) {
        if (!getFlags().isStarted.get() || quartile < 1 || quartile > 3) return;
        Map<String, String> params = new HashMap<>();
        params.put("quartile", String.valueOf(quartile));
        record("quartile", params);
    }
}
