package com.garvevik.chewing;

/**
 * The figures a stream server's status page reports, in the page's order. The empty instance is
 * shared: Audio95254 compares with it by reference to tell "no stream figures" apart.
 */
public class StreamMetadata {
    /**
     * Callers compare with this by reference, so empty() must keep returning this one instance.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /**
     * streamTitle may be null. getStreamTitle turns null into "".
     */
    StreamMetadata(final int currentListeners, final int status, final int peakListeners,
        final int maxListeners, final int uniqueListeners, final int bitrate,
        final String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The song title the server reports; "" when it reports none. */
    public String getStreamTitle() {
        // Callers never see null, even when a null title was passed in.
        return this.streamTitle != null ? this.streamTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }
}
