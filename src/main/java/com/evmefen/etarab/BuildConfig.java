package com.evmefen.etarab;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
