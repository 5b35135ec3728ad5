package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics dispatcher: keeps the dispatch period and dispatches nothing.
 */
public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private int dispatchPeriod;

    public static GAServiceManager getInstance() {
        return instance;
    }

    /**
     * Only stores the period; unlike the SDK, nothing is ever dispatched.
     */
    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
        dispatchPeriod = dispatchPeriodInSeconds;
    }
}
