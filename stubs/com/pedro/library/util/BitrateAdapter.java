/*
 * Stand-in for RootEncoder's BitrateAdapter (the library is not served here): fits the video
 * bitrate to what the network carries.
 */
package com.pedro.library.util;

public class BitrateAdapter {

    public interface Listener {
        void onBitrateAdapted(int bitrate);
    }

    private final Listener listener;
    private int maxBitrate;
    private int bitrate;

    public BitrateAdapter(Listener listener) {
        this.listener = listener;
    }

    /** The ceiling, in bit/s; the adapter starts there. */
    public void setMaxBitrate(int bitrate) {
        maxBitrate = bitrate;
        this.bitrate = bitrate;
    }

    /**
     * One report from the stream: on congestion the bitrate goes to four fifths of what was
     * actually sent (no lower than a tenth of the ceiling), otherwise it climbs back by a tenth of
     * the ceiling, never above it. The listener hears each change.
     */
    public void adaptBitrate(long actualBitrate, boolean hasCongestion) {
        int next = hasCongestion
                ? (int) Math.max(maxBitrate / 10, Math.min(bitrate, actualBitrate) * 4 / 5)
                : Math.min(maxBitrate, bitrate + maxBitrate / 10);
        if (next != bitrate) {
            bitrate = next;
            listener.onBitrateAdapted(next);
        }
    }
}
