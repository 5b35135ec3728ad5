package com.syredor.androidsdk;

/**
 * Stand-in for the SyreDor ad SDK's interstitial (an ad network, not rebuilt here). There is no ad
 * server: a fetch with a placement and an activity counts as filled, any other as failed; show()
 * makes one impression and the ad is dismissed at once.
 */
public class Ad {
    private AdDelegate delegate;
    private String host;
    private boolean supressesBackDuringLoad;
    private int sitePlacementId;
    private boolean fetched;

    public void setDelegate(AdDelegate delegate) {
        this.delegate = delegate;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setSupressesBackDuringLoad(boolean supressesBackDuringLoad) {
        this.supressesBackDuringLoad = supressesBackDuringLoad;
    }

    public void setSitePlacementId(int sitePlacementId) {
        this.sitePlacementId = sitePlacementId;
    }

    public void fetch() {
        fetched = sitePlacementId > 0 && delegate.getAdActivity() != null;
        if (fetched) {
            delegate.adFetched(this);
        } else {
            delegate.adFetchFailed(this);
        }
    }

    public void show() {
        if (fetched) {
            fetched = false;
            delegate.adDidImpression();
            delegate.adDismissed(this);
        }
    }
}
