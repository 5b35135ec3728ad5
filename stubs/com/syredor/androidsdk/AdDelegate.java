package com.syredor.androidsdk;

import android.app.Activity;

/**
 * Stand-in for the SyreDor ad SDK's callback interface (no registry serves the SDK), as the
 * adapter implements it.
 */
public interface AdDelegate {
    void adFetched(Ad ad);

    void adFetchFailed(Ad ad);

    Activity getAdActivity();

    void adDidImpression();

    void adDidFirstQuartile();

    void adDidMidpoint();

    void adDidThirdQuartile();

    void adDidClick();

    void adDismissed(Ad ad);

    void adDidCompletion();
}
