package com.melvanor.likesforfb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
