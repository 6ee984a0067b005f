/*
 * Copies url and source out of the builder once at construction, so later changes to that builder
 * don't reach an instance already built.
 */
package com.mivorio.dev245803.app290233;

/**
 * The stream {@link AudioService} plays: the URL it opens and the item (the station or track) it
 * plays it for. Immutable; a changed copy is made with {@link StreamInfoBuilder}.
 */
final class StreamInfo {
    private final String url;
    private final AudioItem source;

    StreamInfo(StreamInfoBuilder builder) {
        this.url = builder.url;
        this.source = builder.source;
    }

    String getUrl() {
        return url;
    }

    AudioItem getSource() {
        return source;
    }
}
