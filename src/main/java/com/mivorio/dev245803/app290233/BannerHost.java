package com.mivorio.dev245803.app290233;

/**
 * The host a SlidingBanner is shown in.
 */
public interface BannerHost {
}
