package com.ixronix.spshot;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
