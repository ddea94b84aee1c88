package com.dordera.openskyradio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
