/*
 * Callers set url and source directly on these package-visible fields between the constructor and
 * build; build may be called again for further instances.
 */
package com.mivorio.dev245803.app290233;

/**
 * Builds a {@link StreamInfo}, starting from a copy of another one (or from nothing when that is
 * null).
 */
final class StreamInfoBuilder {
    String url;
    AudioItem source;

    StreamInfoBuilder(StreamInfo stream) {
        if (stream != null) {
            this.url = stream.getUrl();
            this.source = stream.getSource();
        }
    }

    StreamInfo build() {
        return new StreamInfo(this);
    }
}
