/*
 * applyStationUrl receives the preferred URL first and the fallback second.
 */
package com.mivorio.dev245803.app290233;

/**
 * Receives the URLs a station's stream can be reached at, found by a {@link StationUrlLoader}.
 * An empty URL, or "unspecified", stands for none.
 */
interface StreamUrlListener {
    void applyStationUrl(String preferredUrl, String fallbackUrl);
}
