package com.bravenix.xrun;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
