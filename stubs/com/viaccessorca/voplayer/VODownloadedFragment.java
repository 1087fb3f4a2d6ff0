// Stand-in for the Viaccess-Orca player SDK's downloaded fragment: only the values the adapters read.
package com.viaccessorca.voplayer;

public class VODownloadedFragment {
    public final String url;
    public final long bitrate;
    public final long fragmentDuration;
    public final long downloadSize;
    public final long downloadDuration;

    public VODownloadedFragment(String url, long bitrate, long fragmentDuration, long downloadSize,
                                long downloadDuration) {
        this.url = url;
        this.bitrate = bitrate;
        this.fragmentDuration = fragmentDuration;
        this.downloadSize = downloadSize;
        this.downloadDuration = downloadDuration;
    }
}
