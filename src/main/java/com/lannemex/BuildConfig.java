package com.lannemex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
