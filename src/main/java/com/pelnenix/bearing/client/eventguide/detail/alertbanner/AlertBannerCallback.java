package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * Told when the detail alert banner is tapped or dismissed.
 */
public interface AlertBannerCallback {
    void onBannerClick();

    void onDismiss();
}
