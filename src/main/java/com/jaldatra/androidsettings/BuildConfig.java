package com.jaldatra.androidsettings;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
