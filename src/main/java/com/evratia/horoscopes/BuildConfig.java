package com.evratia.horoscopes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
