package com.lannolio.alliancemanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
