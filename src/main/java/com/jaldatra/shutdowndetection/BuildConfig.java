package com.jaldatra.shutdowndetection;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
