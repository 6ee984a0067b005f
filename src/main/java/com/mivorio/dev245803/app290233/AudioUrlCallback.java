/*
 * Takes a resolved stream address and moves the service onto it. A usable preferred URL replaces
 * the current URL when it differs and resets the retry count. Otherwise a usable fallback is
 * swapped in, the retry count grows and the retry delay applies. In both cases the player is
 * released, a reconnect is scheduled only while the count is under the network's limit, and the
 * pending lookup is cleared.
 */
package com.mivorio.dev245803.app290233;

final class AudioUrlCallback implements StreamUrlListener {
    final AudioService service;

    AudioUrlCallback(AudioService service) {
        this.service = service;
    }

    @Override
    public final void applyStationUrl(String preferredUrl, String fallbackUrl) {
        boolean onWifi = ConnectivityHelper.isWifiConnected();
        long delay = onWifi ? AudioService.wifiConnectDelay : AudioService.mobileConnectDelay;
        // This 10000 ms floor survives only in the preferred-URL branch, for example a 3000 ms
        // connect delay becomes 10000. The fallback branch replaces delay with the retry delay,
        // capped at 60000 ms.
        if (delay < 10000) delay = 10000;
        // Null, empty, or "unspecified" in any letter case all count as no preferred URL.
        if (preferredUrl == null || "".equals(preferredUrl) || "unspecified".equalsIgnoreCase(preferredUrl)) {
            if (fallbackUrl != null && !"".equals(fallbackUrl) && !"unspecified".equalsIgnoreCase(fallbackUrl) && (this.service.currentStream == null || !fallbackUrl.equals(this.service.currentStream.getUrl()))) {
                StreamInfoBuilder builder = new StreamInfoBuilder(this.service.currentStream);
                builder.url = fallbackUrl;
                this.service.currentStream = builder.build();
                this.service.updateNowPlaying(this.service.getCurrentItem());
                this.service.updateNotification();
            }
            this.service.retryCount++;
            delay = (onWifi ? AudioService.wifiRetryDelay : AudioService.mobileRetryDelay);
            if (delay > 60000) {
                delay = 60000;
            }
        } else {
            if (this.service.currentStream == null || !preferredUrl.equals(this.service.currentStream.getUrl())) {
                StreamInfoBuilder builder = new StreamInfoBuilder(this.service.currentStream);
                builder.url = preferredUrl;
                this.service.currentStream = builder.build();
                this.service.updateNowPlaying(this.service.getCurrentItem());
                this.service.updateNotification();
            }
            this.service.resetRetryCount();
        }
        this.service.releasePlayer();
        // The check runs after this call's increment, so a fallback that brings the count up to
        // the limit releases the player without scheduling another reconnect.
        int maxRetries = (onWifi ? AudioService.wifiMaxRetries : AudioService.mobileMaxRetries);
        if (this.service.retryCount < maxRetries) {
            this.service.scheduleReconnect(this.service.currentStream.getSource(), delay);
        }
        this.service.clearUrlLookup();
    }
}
